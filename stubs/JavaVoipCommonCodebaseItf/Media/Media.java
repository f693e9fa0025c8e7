// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.Media;

public class Media {
    private static final Media instance = new Media();
    private boolean microphoneMuted = false;

    public static Media getInstance() {
        return instance;
    }

    public void MuteMicrophone(boolean mute) {
        microphoneMuted = mute;
    }

    public boolean IsMicrophoneMuted() {
        return microphoneMuted;
    }
}
