// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.Test;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;

/** Diagnostic test runs; the steps and the result come through ITest. */
public class Test {
    private static final Test instance = new Test();

    public static Test getInstance() {
        return instance;
    }

    public int Start(int[] ids, String testConfig) {
        return CJavaVoipCommonCodebaseItf.request(ids, "StartTest " + testConfig);
    }

    public void Cancel(int testHandle) {
        CJavaVoipCommonCodebaseItf.request(null, "CancelTest " + testHandle);
    }
}
