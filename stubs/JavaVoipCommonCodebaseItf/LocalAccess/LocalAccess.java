// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.LocalAccess;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;

/** Local-access calls: a local number that connects to the destination, answered through ILocalAccess. */
public class LocalAccess {
    private static final LocalAccess instance = new LocalAccess();

    public static LocalAccess getInstance() {
        return instance;
    }

    public boolean IsLocalAccessAllowed() {
        return CJavaVoipCommonCodebaseItf.allowed("IsLocalAccessAllowed");
    }

    public int GetAccessNumber(int[] ids, String destination) {
        return CJavaVoipCommonCodebaseItf.request(ids, "GetAccessNumber " + destination);
    }
}
