// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;

/** Callback calls: the server calls the user's own number back and connects the destination. */
public class Phone2PhoneControl {
    private static final Phone2PhoneControl instance = new Phone2PhoneControl();

    public static Phone2PhoneControl getInstance() {
        return instance;
    }

    public boolean IsPhone2PhoneAllowed() {
        return CJavaVoipCommonCodebaseItf.allowed("IsPhone2PhoneAllowed");
    }

    public int StartCall(int[] ids, String ownNumber, String destination) {
        return CJavaVoipCommonCodebaseItf.request(ids, "StartPhone2Phone " + ownNumber + " " + destination);
    }
}
