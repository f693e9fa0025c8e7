// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

/** The engine's global lock: reentrant, taken and released by the app around engine calls. */
public class CLock {
    private static final CLock instance = new CLock();
    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance() {
        return instance;
    }

    public void myLock() {
        lock.lock();
    }

    public void myUnlock() {
        lock.unlock();
    }
}
