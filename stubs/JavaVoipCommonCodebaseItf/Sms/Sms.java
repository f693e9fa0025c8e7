// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.Sms;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;

public class Sms {
    private static final Sms instance = new Sms();

    public static Sms getInstance() {
        return instance;
    }

    public boolean IsSmsAllowed() {
        return CJavaVoipCommonCodebaseItf.allowed("IsSmsAllowed");
    }
}
