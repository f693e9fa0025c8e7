// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.UserAccount;

import java.util.Locale;

/** The engine's answers and questions to the app about the user's account. */
public interface IUserAccount {
    class UserAccountInfo {
        public String sUserName;
        public String sPassword;
        public String SIPProviderName;
        public String RegistrarHost;
        public String ProxyHost;
        public int ProxyPort = -1;
    }

    enum UserState {
        Unknown,
        LoggedOnFailed,
        Disconnected,
        LoggingOn,
        Connected,
        NoInternet,
        LoggedOff,
        LoggedOn,
        Connecting,
        StartCalibrating,
        ReadyCalibrating,
        LogonRequest;

        public int getId() {
            return ordinal();
        }

        /** The name in words, e.g. "Logged on failed". */
        public String toUserFriendlyString() {
            String words = name().replaceAll("([a-z])([A-Z])", "$1 $2");
            return words.charAt(0) + words.substring(1).toLowerCase(Locale.US);
        }
    }

    enum ConnectionType {
        TCP,
        UDP
    }

    class WxxProduct {
        public int wxxProductNr;
    }

    class RegistrationResult {
        public boolean mCreating;
        public boolean mSuccess;
    }

    class LocationResult {
        public double latitude;
        public double longitude;
    }

    void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int resultCode);
    void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String autoVerifyNumber);
    void IUserAccountBannerHide();
    void IUserAccountBannerShowContent(String sHostText, String sImageUrl);
    void IUserAccountBannerThirdParty(String[] keys, String[] values);
    void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String verifiedPhoneNr, int resultCode);
    void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String verifiedPhoneNr);
    void IUserAccountCallRegistrationUrl(String sUrl);
    void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int resultCode);
    void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference);
    void IUserAccountCancelGetLocation(int iSystemReference);
    void IUserAccountCreateAccountResult(ConnectionType type, boolean bSuccess, int iError, int iErrorCode);
    void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int resultCode);
    void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAnonymousCallerIdAllowed);
    void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int resultCode);
    void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] eAllowedTypes);
    void IUserAccountGetAutoLoginUrlResult(int iReference, int iResult, String sAutoLoginUrl);
    int IUserAccountGetConnectionType();
    void IUserAccountGetContactList();
    String IUserAccountGetDeviceIdentifier();
    boolean IUserAccountGetLocation(int iSystemReference, LocationResult eResult);
    String IUserAccountGetNativeCellularNetworkType();
    void IUserAccountGetPushToken();
    int IUserAccountGetWxxProductNumber();
    void IUserAccountNarratorVerificationRequestFailed(int systemReference, String nr, int resultCode);
    void IUserAccountNarratorVerificationRequestSuccess(int systemReference);
    void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType);
    void IUserAccountNotificationConfirmation(String[] IDs);
    void IUserAccountPhoneNumberListUpdated();
    void IUserAccountProviderListResult(int iSystemReference, int iCount, int[] aiPriority, int[] aiPosition, int[] aiProviderCount, String[] asViewableName);
    void IUserAccountRegistrationFailed(int iError, int iErrorCode);
    void IUserAccountSIPProviderListResult(int iSystemReference, String[] sProviderList);
    void IUserAccountSendFeedbackError(int iSystemReference, int iReturnCode);
    void IUserAccountSendFeedbackOk(int iSystemReference);
    void IUserAccountSmsVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int resultCode);
    void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String sSmsPattern);
    void IUserAccountUserBalanceInformationString(float balance, String currency, String sUserBalanceInformationString);
    void IUserAccountUserLogonResult(ConnectionType connectionType, UserState state, int iError, String sError);
    void IUserAccountValidatePhoneNrVerificationCode(int iSystemReference, int resultCode, String sCheckCode);
    void IUserAccountValidatePhoneNrVerificationCodeResult(int iSystemReference, String sVerifiedPhonenumber, boolean result, int resultCode, String sCheckCode);
    void IUserAccountValidatePhoneNrVerificationError(int iSystemReference, String sType, int resultCode, String sErrorMessage);
    void IUserAccountValidateVerificationCodeResult(ConnectionType iConnectionType, boolean bAccountActivated, int iError, int iErrorCode);
    void IUserAccountVerificationValidationRequestFailed(int failedVerificationId, int resultcode);
    void IUserAccountVerificationValidationRequestSuccess(int verifiedVerificationId);
    void IUserAccountVoipClientContact(String sNumber, String sInformation, String sStatus, String sTitle, int iPresense, String[] asGroup, int[] aiPresense);
    void IValidateVerificationCode(int iVerificationType);
}
