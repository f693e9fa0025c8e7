// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.CallControl;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;

/** Places and ends VoIP calls; a call that is not allowed is refused. */
public class CallControl {
    private static final CallControl instance = new CallControl();

    public static CallControl getInstance() {
        return instance;
    }

    public boolean IsVoipCallAllowed() {
        return CJavaVoipCommonCodebaseItf.allowed("IsVoipCallAllowed");
    }

    /** Returns 0 when the call is placed (its reference in ids[0]), else 1. */
    public int StartCall(int[] ids, String number) {
        return IsVoipCallAllowed() ? CJavaVoipCommonCodebaseItf.request(ids, "StartCall " + number) : 1;
    }

    public void EndCall(int reference) {
        CJavaVoipCommonCodebaseItf.request(null, "EndCall " + reference);
    }
}
