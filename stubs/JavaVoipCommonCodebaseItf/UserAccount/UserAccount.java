// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.UserAccount;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.VCCBException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's account as the engine keeps it: SIP account, phone numbers, caller id and contact
 * list are stored and read back. Requests are written down and accepted with a fresh reference;
 * their results come through IUserAccount, from whoever plays the engine. Currency, label and
 * product number are what the provider's server would tell; they stay empty until set.
 */
public class UserAccount {
    private static UserAccount instance = new UserAccount();

    public String currency = "";
    public String labelName = "";
    public int wxxProductNr = 0;
    public String[] contactIds = new String[0];
    public String[] contactNames = new String[0];
    private IUserAccount.UserAccountInfo sipAccount = null;
    private Cli cli = null;
    private final Map<String, PhoneVerifyInfo> phoneNumbers = new LinkedHashMap<>();

    public enum PhoneNumberType {
        Unknown,
        Mobile,
        Landline;

        public int getId() {
            return ordinal();
        }

        public static PhoneNumberType parse(int id) {
            return id > 0 && id < values().length ? values()[id] : Unknown;
        }
    }

    public enum EIssueType {
        General,
        Call,
        Billing
    }

    public static class PhoneInfo {
        public PhoneNumberType phoneNrType;
        public String phoneNr;

        public PhoneInfo(PhoneNumberType phoneNrType, String phoneNr) {
            this.phoneNrType = phoneNrType;
            this.phoneNr = phoneNr;
        }
    }

    public static class PhoneVerifyInfo {
        public boolean verified;
        public PhoneInfo phoneInfo;
    }

    public static class PhoneNumberInfo {
        public String VoipInNr = "";
        public List<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<>();
    }

    public static class Cli {
        public String phoneNr;
        public boolean enabled;
    }

    public static UserAccount getInstance() {
        return instance;
    }

    /** A new engine session keeps only the stored SIP account, as the engine's configuration does. */
    public static void reset() {
        IUserAccount.UserAccountInfo account = instance.sipAccount;
        instance = new UserAccount();
        instance.sipAccount = account;
    }

    private static int request(int[] ids, String request) {
        return CJavaVoipCommonCodebaseItf.request(ids, request);
    }

    public int SetSIPUserAccount(String userName, String password, String providerName, String proxyHost, int proxyPort, String registrarHost, int port) {
        IUserAccount.UserAccountInfo account = new IUserAccount.UserAccountInfo();
        account.sUserName = userName;
        account.sPassword = password;
        account.SIPProviderName = providerName;
        account.ProxyHost = proxyHost;
        account.ProxyPort = proxyPort;
        account.RegistrarHost = registrarHost;
        sipAccount = account;
        return request(null, "SetSIPUserAccount " + userName);
    }

    /** Fills info with the stored account; 1 when none is stored. */
    public int GetSIPUserAccount(IUserAccount.UserAccountInfo info) {
        if (sipAccount == null) {
            return 1;
        }
        info.sUserName = sipAccount.sUserName;
        info.sPassword = sipAccount.sPassword;
        info.SIPProviderName = sipAccount.SIPProviderName;
        info.RegistrarHost = sipAccount.RegistrarHost;
        info.ProxyHost = sipAccount.ProxyHost;
        info.ProxyPort = sipAccount.ProxyPort;
        return 0;
    }

    public String GetCurrentUserName() {
        return sipAccount == null ? null : sipAccount.sUserName;
    }

    /** Starts the login of the stored account; 1 when no account is stored. */
    public int StartLogin(String userName) {
        return sipAccount == null ? 1 : request(null, "StartLogin " + userName);
    }

    public void LogOff() {
        request(null, "LogOff");
    }

    public int SetPhoneNrInfo(int count, int[] types, String[] numbers) {
        phoneNumbers.clear();
        for (int i = 0; i < count; i++) {
            PhoneVerifyInfo entry = new PhoneVerifyInfo();
            entry.verified = true;
            entry.phoneInfo = new PhoneInfo(PhoneNumberType.parse(types[i]), numbers[i]);
            phoneNumbers.put(numbers[i], entry);
        }
        return request(null, "SetPhoneNrInfo " + String.join(",", phoneNumbers.keySet()));
    }

    public PhoneNumberInfo GetPhoneNumberInfo() {
        PhoneNumberInfo info = new PhoneNumberInfo();
        info.phoneVerifyInfoList.addAll(phoneNumbers.values());
        return info;
    }

    public int SetCli(String phoneNr, boolean enabled) {
        cli = new Cli();
        cli.phoneNr = phoneNr;
        cli.enabled = enabled;
        return request(null, "SetCli " + phoneNr);
    }

    public Cli GetCallerId() throws VCCBException {
        return cli;
    }

    public void SetContactList(String[] ids, String[] names, int count) {
        contactIds = ids;
        contactNames = names;
        request(null, "SetContactList " + count);
    }

    public String GetCurrency() {
        return currency;
    }

    public String GetLabelName() {
        return labelName;
    }

    public boolean GetWxxProductNr(IUserAccount.WxxProduct product) {
        product.wxxProductNr = wxxProductNr;
        return wxxProductNr != 0;
    }

    public int GetWxxProductNumber() {
        return wxxProductNr;
    }

    public boolean IsFeatureEnabled(int feature) {
        return CJavaVoipCommonCodebaseItf.allowed("IsFeatureEnabled " + feature);
    }

    public int GetProviderList(int[] ids) {
        return request(ids, "GetProviderList");
    }

    public void CancelGetProviderList(int reference) {
        request(null, "CancelGetProviderList " + reference);
    }

    public int GetSIPProviderList(int[] ids) {
        return request(ids, "GetSIPProviderList");
    }

    public int GetAutoLoginUrl(int[] ids) {
        return request(ids, "GetAutoLoginUrl");
    }

    public int GetMobileTopUpUrl(String callbackUrl, int[] ids) {
        return request(ids, "GetMobileTopUpUrl " + callbackUrl);
    }

    public void CancelGetUrl(int reference) {
        request(null, "CancelGetUrl " + reference);
    }

    public int SendFeedBack(int[] ids, String subject, String description, EIssueType issueType, String contact) {
        return request(ids, "SendFeedBack " + subject);
    }

    public void CancelSendFeedback(int reference) {
        request(null, "CancelSendFeedback " + reference);
    }

    public void CreateMVUser(int applicationId, int actionId, int webProductId, String userName, String passwordSso, int auxData, String pushId, String wxxProduct) {
        request(null, "CreateMVUser " + userName);
    }

    public void RegistrationResult(int result, byte[] pubKey, int organizationId) {
        request(null, "RegistrationResult " + result + " " + new String(pubKey == null ? new byte[0] : pubKey));
    }

    public int startAutoVerificationRequest(int[] ids) {
        return request(ids, "startAutoVerificationRequest");
    }

    public void cancelAutoVerificationRequest(int reference) {
        request(null, "cancelAutoVerificationRequest " + reference);
    }

    public int startCallEndAutoVerificationRequest(int[] ids, String phoneNr) {
        return request(ids, "startCallEndAutoVerificationRequest " + phoneNr);
    }

    public void cancelCallEndAutoVerificationRequest(int reference) {
        request(null, "cancelCallEndAutoVerificationRequest " + reference);
    }

    public int startCancelAutoVerificationRequest(int[] ids, String phoneNr) {
        return request(ids, "startCancelAutoVerificationRequest " + phoneNr);
    }

    public void cancelCancelAutoVerificationRequest(int reference) {
        request(null, "cancelCancelAutoVerificationRequest " + reference);
    }

    public int startNarratorVerificationRequest(int[] ids, String phoneNr) {
        return request(ids, "startNarratorVerificationRequest " + phoneNr);
    }

    public void cancelNarratorVerificationRequest(int reference) {
        request(null, "cancelNarratorVerificationRequest " + reference);
    }

    public int startSmsVerificationRequest(int[] ids, String phoneNr) {
        return request(ids, "startSmsVerificationRequest " + phoneNr);
    }

    public void cancelSmsVerificationRequest(int reference) {
        request(null, "cancelSmsVerificationRequest " + reference);
    }

    public int startValidateVerificationRequest(int[] ids, String phoneNr, String code) {
        return request(ids, "startValidateVerificationRequest " + phoneNr + " " + code);
    }

    public void cancelValidateVerificationRequest(int reference) {
        request(null, "cancelValidateVerificationRequest " + reference);
    }

    public int startGetAllowedVerificationTypesRequest(int[] ids, String phoneNr) {
        return request(ids, "startGetAllowedVerificationTypesRequest " + phoneNr);
    }

    public void cancelGetAllowedVerificationTypesRequest(int reference) {
        request(null, "cancelGetAllowedVerificationTypesRequest " + reference);
    }

    public int startGetAllowedAnonymousCallerIdRequest(int[] ids) {
        return request(ids, "startGetAllowedAnonymousCallerIdRequest");
    }

    public void cancelGetAllowedAnonymousCallerIdRequest(int reference) {
        request(null, "cancelGetAllowedAnonymousCallerIdRequest " + reference);
    }
}
