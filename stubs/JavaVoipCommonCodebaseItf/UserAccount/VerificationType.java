// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.UserAccount;

/** One verification type and whether the account may use it. */
public class VerificationType {
    public enum VerifyType {
        tpUnknown,
        tpSms,
        tpCall,
        tpAutoVerify;

        /** The type for its engine number; an unknown number gives tpUnknown. */
        public static VerifyType parse(int type) {
            return type > 0 && type < values().length ? values()[type] : tpUnknown;
        }
    }

    public int eVerificationType;
    public boolean bAllowed;

    public VerificationType(int eVerificationType, boolean bAllowed) {
        this.eVerificationType = eVerificationType;
        this.bAllowed = bAllowed;
    }
}
