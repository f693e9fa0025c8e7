/*
 * Robolectric tests that drive the application's AppUserControl from both sides. They call its
 * public methods as a screen would, and call its IUserAccount callbacks directly as the engine
 * would. Then they check what it asked of the engine, which broadcasts it sent, and the toasts,
 * dialogs and activities that followed. Each test covers one job: sign-in state, network type,
 * permissions, account creation, provider lists, credit and billing, URL requests, feedback,
 * banners and dialogs, account data, contact upload, the registration URL, and exit.
 */
package app.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import app.network.NetworkState;
import app.providers.ProviderListFragment;
import app.sip.SipProviderListFragment;

import finarea.MobileVoip.ui.activities.BaseActivity;
import finarea.MobileVoip.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import keycollect.MobiCalls.R;

import support.Engine;

/**
 * The jobs of the account control, each through the AppUserControl the application joined, with
 * this test answering as the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Read from the application the runner creates, so each test works on the controllers that
     * MobileApplication.onCreate joined.
     */
    private final AppUserControl user = Engine.app().userControl;

    /**
     * Counts the recorded engine requests whose text starts with the given prefix; for example,
     * two "SetContactList ..." entries give 2. Because only the prefix is matched, any arguments
     * after the request name are ignored.
     */
    private static int count(String request) {
        int n = 0;
        for (String made : Engine.requests()) {
            n += made.startsWith(request) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void signInStateChangesAndSignOut() {
        Engine.startMain();
        assertTrue(user.setSipUserAccount("alice", "secret", null, null, -1, null, 5060));
        // A return of 0 is expected for an accepted sign-in, and the request text carries the user
        // name after the command.
        assertEquals(0, user.startSignIn("alice"));
        assertTrue(Engine.requested("StartLogin alice"));

        // Reporting LoggedOn must send one state broadcast with both the new state and the
        // previous one. The previous state is Unknown here, since nothing was reported before. The
        // report must also send one changed broadcast, show a toast and trigger the follow-up
        // caller-id request.
        Engine.report(IUserAccount.UserState.LoggedOn);
        Intent state = Engine.last("finarea.MobileVoip.BroadCastId.CURRENT_USER_STATE");
        assertEquals(IUserAccount.UserState.LoggedOn.getId(), state.getIntExtra("finarea.MobileVoip.Value.CURRENT_USER_STATE", -1));
        assertEquals(IUserAccount.UserState.Unknown.getId(), state.getIntExtra("finarea.MobileVoip.Value.PREVIOUS_USER_STATE", -1));
        assertEquals(1, Engine.broadcasts("finarea.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED").size());
        assertEquals("Logged on", ShadowToast.getTextOfLatestToast());
        assertTrue(Engine.requested("startGetAllowedAnonymousCallerIdRequest"));
        assertFalse(user.needsLogin());

        // a repeated state changes nothing
        Engine.report(IUserAccount.UserState.LoggedOn);
        // The plain state broadcast is counted here, which shows that the duplicate report sends
        // nothing at all.
        assertEquals(1, Engine.broadcasts("finarea.MobileVoip.BroadCastId.CURRENT_USER_STATE").size());

        // A contact and a balance are loaded first, so the log-off report below can be seen
        // clearing them.
        user.IUserAccountVoipClientContact("+49301234567", "", "", "Carol", 0, null, null);
        user.IUserAccountUserBalanceInformationString(4.5f, "EUR", "4.50");
        user.signOut();
        // signOut only asks the engine to log off. Permissions already refuse VoIP calls with the
        // should-login reason before the engine confirms.
        assertEquals(1, count("LogOff"));
        VoipUserAccount.AlertItem alert = new VoipUserAccount.AlertItem();
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.CallVoip, alert));
        assertEquals(Engine.text(R.string.AppUserControl_PermissionShouldLoginReason), alert.text);

        // The confirmed log-off empties the balance text and the contact list, and makes
        // needsLogin true.
        Engine.report(IUserAccount.UserState.LoggedOff);
        assertEquals("", Engine.last("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN").getStringExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION"));
        assertTrue(Engine.app().voipContacts.getContacts().isEmpty());
        assertTrue(user.needsLogin());

        // signing out again is refused with a dialog
        int alerts = Engine.broadcasts("finarea.MobileApplication.Value.ALERTDIALOG").size();
        user.signOut();
        // Still one LogOff: the second signOut sends no request, only one more alert-dialog
        // broadcast.
        assertEquals(1, count("LogOff"));
        assertEquals(alerts + 1, Engine.broadcasts("finarea.MobileApplication.Value.ALERTDIALOG").size());
    }

    @Test
    public void theEngineGetsThePhonesCurrentNetwork() {
        // The connectivity manager's active network decides the reported type. The cellular
        // subtype name is passed on only for a mobile connection, and an unnamed subtype comes
        // back as an empty string rather than null.
        connect(ConnectivityManager.TYPE_MOBILE, "LTE");
        assertEquals(NetworkState.connectionTypeCellular.getCode(), user.IUserAccountGetConnectionType());
        assertEquals("LTE", user.IUserAccountGetNativeCellularNetworkType());
        connect(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(NetworkState.connectionTypeWifi.getCode(), user.IUserAccountGetConnectionType());
        assertEquals("", user.IUserAccountGetNativeCellularNetworkType());
        connect(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("", user.IUserAccountGetNativeCellularNetworkType());
    }

    /**
     * Installs a connected Robolectric network info of the given type as the active network. The
     * name of subtype 0 is what the native network type is read from.
     */
    private static void connect(int type, String subtypeName) {
        ConnectivityManager manager = (ConnectivityManager) Engine.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, android.net.NetworkInfo.State.CONNECTED);
        info.setSubtype(0, subtypeName);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    @Test
    public void permissionsFollowTheUserStateAndTheEngine() {
        VoipUserAccount.AlertItem alert = new VoipUserAccount.AlertItem();
        // Empty credentials give the provide-credentials reason. A user name and password without
        // a sign-in give the not-authorised reason instead.
        user.setSipUserAccount("", "", "", "", -1, "", 5060);
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.CallVoip, alert));
        assertEquals(Engine.text(R.string.AppUserControl_PermissionShouldProvideCredentialsReason), alert.text);
        user.setSipUserAccount("alice", "secret", "", "", -1, "", 5060);
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.CallVoip, alert));
        assertEquals(Engine.text(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason), alert.text);

        Engine.logOn();
        assertTrue(user.checkPermission(VoipUserAccount.AccountAction.CallVoip, null));
        // Adding a query name to CJavaVoipCommonCodebaseItf.refused is how this test makes the
        // engine answer no, here to IsVoipCallAllowed.
        CJavaVoipCommonCodebaseItf.refused.add("IsVoipCallAllowed");
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.CallVoip, alert));
        assertEquals(Engine.text(R.string.AppUserControl_PermissionNotAllowedReason), alert.text);

        // Local access needs a phone country, which homeNetwork supplies. Roaming alone does not
        // block it, but an empty network operator does.
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.LocalAccess, alert));
        assertEquals(Engine.text(R.string.AppUserControl_PermissionNoPhoneCountryReason), alert.text);
        Engine.homeNetwork();
        assertTrue(user.checkPermission(VoipUserAccount.AccountAction.LocalAccess, null));
        TelephonyManager telephony = (TelephonyManager) Engine.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setIsNetworkRoaming(true);
        assertTrue(user.checkPermission(VoipUserAccount.AccountAction.LocalAccess, null));
        shadowOf(telephony).setNetworkOperator("");
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.LocalAccess, alert));
        assertEquals(Engine.text(R.string.AppUserControl_PermissionNoMobileNetworkReason), alert.text);

        // While logged on, LogIn is refused with the should-logout reason. Invitations need a
        // caller id, which setCallerId then supplies.
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.LogIn, alert));
        assertEquals(Engine.text(R.string.AppUserControl_PermissionShouldLogoutReason), alert.text);
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.SendInvitations, alert));
        assertEquals(Engine.text(R.string.AppUserControl_PermissionNoCallerIdReason), alert.text);
        user.setCallerId("+4917012345", true);
        assertTrue(user.checkPermission(VoipUserAccount.AccountAction.SendInvitations, null));
        assertTrue(user.checkPermission(VoipUserAccount.AccountAction.SendMessage, null));
        CJavaVoipCommonCodebaseItf.refused.add("IsSmsAllowed");
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.SendMessage, null));
        CJavaVoipCommonCodebaseItf.refused.add("IsFeatureEnabled 6");
        // Once that feature query is also refused, mobile top-up is refused as well.
        assertFalse(user.checkPermission(VoipUserAccount.AccountAction.MobileTopUp, alert));

        // without an alert item the refusal becomes the permission dialog
        assertFalse(user.canPerform(VoipUserAccount.AccountAction.CreateUser));
        // The dialog broadcast carries an alert id. getAlert returns the stored title and a
        // message that contains the refusal reason, and the id before it holds nothing.
        int id = Engine.last("finarea.MobileApplication.Value.ALERTDIALOG").getIntExtra("finarea.MobileApplication.Value.ALERTDIALOG_ID", -1);
        assertEquals(Engine.text(R.string.AppUserControl_PermissionDialogTitle), user.getAlert(id).title);
        assertTrue(user.getAlert(id).message.contains(Engine.text(R.string.AppUserControl_PermissionShouldLogoutReason)));
        assertNull(user.getAlert(id - 1));
    }

    @Test
    public void creationAndRegistrationResultsAreBroadcast() {
        // Starting the creation moves the state from Idle to Creating, and the broadcast carries
        // both ends of the change.
        user.createMvUser(1, 2, 3, "newuser", "pw", 0, "", "");
        assertTrue(Engine.requested("CreateMVUser newuser"));
        Intent creation = Engine.last("finarea.MobileVoip.BroadCastId.CREATION");
        assertEquals(VoipUserAccount.CreationState.Creating.getValue(), creation.getIntExtra("finarea.MobileVoip.Value.CREATION_TO_STATE", -1));
        assertEquals(VoipUserAccount.CreationState.Idle.getValue(), creation.getIntExtra("finarea.MobileVoip.Value.CREATION_FROM_STATE", -1));

        // A request for code validation moves the state to Asking_Validate_Code, and the same
        // broadcast passes the validation type, here 2.
        user.IValidateVerificationCode(2);
        creation = Engine.last("finarea.MobileVoip.BroadCastId.CREATION");
        assertEquals(VoipUserAccount.CreationState.Asking_Validate_Code.getValue(), creation.getIntExtra("finarea.MobileVoip.Value.CREATION_TO_STATE", -1));
        assertEquals(2, creation.getIntExtra("finarea.MobileVoip.Value.VALIDATION_TYPE", -1));
        // results that belong to other states are ignored
        user.IUserAccountNewVerificationCodeResult(0, 0, 1);
        user.IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType.TCP, true, 0, 0);
        // The two broadcasts are the Creating and Asking_Validate_Code changes only.
        assertEquals(2, Engine.broadcasts("finarea.MobileVoip.BroadCastId.CREATION").size());

        // A registration failure returns creation to Idle. It also broadcasts a failed
        // registration whose header carries the code, "Connection error (1)" for 1, together with
        // the connection-lost text.
        user.IUserAccountRegistrationFailed(1, 0);
        assertEquals(VoipUserAccount.CreationState.Idle.getValue(), Engine.last("finarea.MobileVoip.BroadCastId.CREATION").getIntExtra("finarea.MobileVoip.Value.CREATION_TO_STATE", -1));
        Intent registration = Engine.last("finarea.Scydo.BroadCastId.REGISTRATION");
        assertFalse(registration.getBooleanExtra("finarea.Scydo.Value.REGISTRATION_RESULT", true));
        assertEquals("Connection error (1)", registration.getStringExtra("finarea.Scydo.Value.REGISTRATION_ERROR_HEADER"));
        assertEquals(Engine.text(R.string.SipErrors_ConnectionLost), registration.getStringExtra("finarea.Scydo.Value.REGISTRATION_ERROR_STRING"));

        // A successful create result broadcasts success, and getRegistrationResult keeps it.
        user.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.TCP, true, 0, 0);
        assertTrue(Engine.last("finarea.Scydo.BroadCastId.REGISTRATION").getBooleanExtra("finarea.Scydo.Value.REGISTRATION_RESULT", false));
        assertTrue(user.getRegistrationResult().mSuccess);
    }

    @Test
    public void providerListIsSortedWithThisApplicationFirst() {
        MainActivity main = Engine.startMain();
        main.navigateTo(R.id.nav_providers, null);
        Engine.idle();
        // Opening the screen sends GetProviderList, and getProviderEntries returns null until the
        // answer arrives.
        int reference = Engine.reference("GetProviderList");
        assertNull(user.getProviderEntries(false));

        // The answer carries three entries in parallel arrays under the request's reference, and
        // the screen lists them as Beta, alpha, zeta.
        user.IUserAccountProviderListResult(reference, 3, new int[] { 5, 0, 7 }, new int[] { 1, 2, 3 }, new int[] { 1, 1, 1 },
                new String[] { "zeta", "Beta", "alpha" });
        Engine.idle();
        ProviderListFragment screen = (ProviderListFragment) main.getSupportFragmentManager().findFragmentByTag(ProviderListFragment.class.getName());
        assertEquals(Arrays.asList("Beta", "alpha", "zeta"), Engine.listed(screen));

        // a refresh asks again; an empty answer keeps the state and warns
        assertNull(user.getProviderEntries(true));
        user.IUserAccountProviderListResult(Engine.reference("GetProviderList"), 0, null, null, null, null);
        Engine.idle();
        // The warning is checked as an alert dialog with the connection-down text. Afterwards the
        // list is empty rather than null.
        assertEquals(Engine.text(R.string.VCCBError_userAccountConnectionDown), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(user.getProviderEntries(false).isEmpty());

        assertNull(user.getProviderEntries(true));
        // Cancelling a pending refresh sends CancelGetProviderList with the reference of that
        // request.
        user.cancelProviderListRequest();
        assertTrue(Engine.requested("CancelGetProviderList " + Engine.reference("GetProviderList")));
    }

    @Test
    public void sipProvidersAndSipLogin() {
        MainActivity main = Engine.startMain();
        main.navigateTo(R.id.nav_sip_providers, null);
        Engine.idle();
        // The SIP list answer is matched by the GetSIPProviderList reference and is shown in the
        // order given.
        user.IUserAccountSIPProviderListResult(Engine.reference("GetSIPProviderList"), new String[] { "sip-one", "sip-two" });
        Engine.idle();
        SipProviderListFragment screen = (SipProviderListFragment) main.getSupportFragmentManager().findFragmentByTag(SipProviderListFragment.class.getName());
        assertEquals(Arrays.asList("sip-one", "sip-two"), Engine.listed(screen));

        user.logOffSip();
        assertTrue(Engine.requested("LogOff"));
        int uiStates = Engine.broadcasts("finarea.MobileVoip.BroadCastId.UI_STATE").size();
        // sendSipLogin sets the SIP account on the engine and stores the proxy host and port in
        // the account info. It also broadcasts at least one more UI state.
        user.sendSipLogin("bob", "pw", "provider", "sip.example", "", 5061);
        assertTrue(Engine.requested("SetSIPUserAccount bob"));
        assertEquals("sip.example", user.getAccountInfo().ProxyHost);
        assertEquals(5061, user.getAccountInfo().ProxyPort);
        assertTrue(Engine.broadcasts("finarea.MobileVoip.BroadCastId.UI_STATE").size() > uiStates);
    }

    @Test
    public void balanceCreditAndBuyingCredit() {
        Engine.startMain();
        Engine.logOn();
        // One balance report goes out on three broadcast actions with the same text, and it also
        // becomes the application's purchase label.
        user.IUserAccountUserBalanceInformationString(4.5f, "EUR", "4.50 EUR");
        for (String action : new String[] { "finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN",
                "finarea.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", "finarea.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN" }) {
            assertEquals("4.50 EUR", Engine.last(action).getStringExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION"));
        }
        assertEquals("4.50 EUR", Engine.app().getPurchaseLabel());
        int toasts = ShadowToast.shownToastCount();
        // Repeating the same balance shows no toast; only the rise from 4.5 to 14.5 shows the
        // credit-increased toast.
        user.IUserAccountUserBalanceInformationString(4.5f, "EUR", "4.50 EUR");
        Engine.idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        user.IUserAccountUserBalanceInformationString(14.5f, "EUR", "14.50 EUR");
        Engine.idle();
        assertEquals(Engine.text(R.string.AppUserControl_Credit_Increased), ShadowToast.getTextOfLatestToast());

        assertTrue(user.showBuyCreditDialog());
        Engine.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Engine.text(R.string.AppUserControl_ShowBuyCreditDialogTitle), shadowOf(dialog).getTitle().toString());
        // Accepting the buy-credit dialog marks in-app billing as not possible and asks for an
        // auto-login URL instead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Engine.idle();
        assertTrue(user.getBillingHandler().isInAppBillingNotPossible());
        assertTrue(Engine.requested("GetAutoLoginUrl"));

        // With billing already not possible, startBuyCredit stays in that state, is not busy and
        // sends exactly one buy-credit update.
        user.startBuyCredit();
        assertEquals(VoipUserAccount.BillingHandler.BillingState.InAppBillingNotPossible, user.getBillingHandler().getState());
        assertFalse(user.getBillingHandler().isBusy());
        assertEquals(1, Engine.broadcasts("finarea.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE").size());
    }

    @Test
    public void websiteAndUrlRequests() {
        Engine.startMain();
        // The first call shows the open-website toast and sends GetAutoLoginUrl. A second call
        // while that request is waiting shows the wait toast and sends no second request.
        user.showDefaultWebsiteMessage();
        Engine.idle();
        assertEquals(Engine.text(R.string.AppUserControl_OpenWebsiteMessage), ShadowToast.getTextOfLatestToast());
        user.showDefaultWebsiteMessage();
        Engine.idle();
        assertEquals(Engine.text(R.string.AppUserControl_OpenWebsiteWaitFor), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("GetAutoLoginUrl"));
        // A result of 0 with a URL opens that URL in a viewer. A non-zero result with no URL opens
        // the default site instead.
        user.IUserAccountGetAutoLoginUrlResult(Engine.reference("GetAutoLoginUrl"), 0, "https://account.example/login");
        Intent opened = shadowOf(Engine.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://account.example/login", opened.getDataString());
        user.showDefaultWebsiteMessage();
        user.IUserAccountGetAutoLoginUrlResult(Engine.reference("GetAutoLoginUrl"), 1, null);
        assertEquals("http://www.zeta-voice.example/", shadowOf(Engine.app()).getNextStartedActivity().getDataString());

        final List<String> heard = new ArrayList<>();
        VoipUserAccount.StatusListener listener = new VoipUserAccount.StatusListener() {
            @Override
            public void onFailed() {
                heard.add("failed");
            }

            @Override
            public void onUrlReceived(String url) {
                heard.add(url);
            }
        };
        // Top-up and auto-login requests return a reference, and each answer is routed to its
        // listener by that reference. Result 3 reports onFailed. A cancelled reference sends
        // CancelGetUrl, and its late answer reaches no one, so heard holds just two entries.
        int topUp = user.requestTopUpUrl(listener, "+4917012345");
        assertTrue(Engine.requested("GetMobileTopUpUrl +4917012345 #" + topUp));
        user.IUserAccountGetAutoLoginUrlResult(topUp, 0, "https://topup.example");
        user.IUserAccountGetAutoLoginUrlResult(user.requestAutoLoginUrl(listener), 3, null);
        int cancelled = user.requestAutoLoginUrl(listener);
        user.cancelUrlRequest(cancelled);
        assertTrue(Engine.requested("CancelGetUrl " + cancelled));
        user.IUserAccountGetAutoLoginUrlResult(cancelled, 0, "https://late.example");
        assertEquals(Arrays.asList("https://topup.example", "failed"), heard);
    }

    @Test
    public void feedbackRequestStates() {
        VoipUserAccount.RequestHandler feedback = user.getFeedbackControl();
        // A fresh handler is done. Sending moves it to WaitResponse, and an answer with any other
        // reference leaves it there.
        assertTrue(feedback.isDone());
        user.sendFeedback("Echo", "I hear myself", UserAccount.EIssueType.Call, "alice@example.org");
        assertEquals(VoipUserAccount.RequestHandler.RequestState.WaitResponse, feedback.getState());
        assertFalse(feedback.isDone());
        user.IUserAccountSendFeedbackOk(Engine.reference("SendFeedBack") + 1);
        assertEquals(VoipUserAccount.RequestHandler.RequestState.WaitResponse, feedback.getState());
        // The matching OK gives Submitted, and only setUserNotified makes the handler done again.
        user.IUserAccountSendFeedbackOk(Engine.reference("SendFeedBack"));
        assertEquals(VoipUserAccount.RequestHandler.RequestState.Submitted, feedback.getState());
        feedback.setUserNotified();
        assertTrue(feedback.isDone());

        user.sendFeedback("Echo", "again", UserAccount.EIssueType.Call, "");
        // An error answer gives Error. Cancelling while a request is waiting sends
        // CancelSendFeedback and returns the handler to Idle.
        user.IUserAccountSendFeedbackError(Engine.reference("SendFeedBack"), 5);
        assertEquals(VoipUserAccount.RequestHandler.RequestState.Error, feedback.getState());
        user.sendFeedback("Echo", "once more", UserAccount.EIssueType.Call, "");
        feedback.cancel();
        assertTrue(Engine.requested("CancelSendFeedback " + Engine.reference("SendFeedBack")));
        assertEquals(VoipUserAccount.RequestHandler.RequestState.Idle, feedback.getState());
        // Six update broadcasts in total, across three sends, one OK, one error and one cancel.
        assertEquals(6, Engine.broadcasts("finarea.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE").size());
    }

    @Test
    public void bannersAlertsAndToasts() {
        // Each banner callback, show, third-party and hide, sends one banner update.
        user.IUserAccountBannerShowContent("host", "https://banner.example/a.png");
        user.IUserAccountBannerThirdParty(new String[] { "k" }, new String[] { "v" });
        user.IUserAccountBannerHide();
        assertEquals(3, Engine.broadcasts("finarea.MobileVoip.BANNER_CONTROL_UPDATE").size());

        Engine.startMain();
        final boolean[] pressed = { false };
        // The alert's first button is shown as the positive button and runs the given listener
        // when clicked; null is passed for the second button.
        user.showAlertDialog("Title", "Message", new VoipUserAccount.AlertContent.AlertButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pressed[0] = true;
            }
        }), null);
        Engine.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Engine.idle();
        assertTrue(pressed[0]);

        // A popup toast joins the title and text with a newline, and a plain toast shows its text
        // alone.
        user.showPopupToast("Title", "Text", 1, 17);
        Engine.idle();
        assertEquals("Title\nText", ShadowToast.getTextOfLatestToast());
        user.showToast("Plain", 0, 17);
        Engine.idle();
        assertEquals("Plain", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numbersAndAccountData() {
        Engine.logOn();
        // The account id stays empty until a caller id is set, and then it equals that caller id.
        assertEquals("", user.getAccountId());
        user.addPhoneNumber(UserAccount.PhoneNumberType.Mobile, "+4917011111");
        user.addPhoneNumber(UserAccount.PhoneNumberType.Landline, "+4930222222");
        // After both adds, the engine has received the two numbers joined by a comma in the order
        // they were added, which is also the order FillMenuItems returns.
        assertTrue(Engine.requested("SetPhoneNrInfo +4917011111,+4930222222"));
        assertEquals(Arrays.asList("+4917011111", "+4930222222"), user.FillMenuItems());
        assertEquals(0, user.setCallerId("+4917011111", true));
        assertEquals("+4917011111", user.getAccountId());
        assertEquals("alice", user.getUserName());

        // The symbol is derived from the currency code: EUR gives the euro sign, while lowercase
        // chf is returned as it is.
        UserAccount.getInstance().currency = "EUR";
        assertEquals("\u20ac", user.getCurrencySymbol());
        UserAccount.getInstance().currency = "chf";
        assertEquals("chf", user.getCurrencySymbol());
        UserAccount.getInstance().labelName = "Label";
        assertEquals("Label", user.getLabelName());

        // The device identifier is not empty and stays the same across calls.
        String device = user.IUserAccountGetDeviceIdentifier();
        assertFalse(device.isEmpty());
        assertEquals(device, user.IUserAccountGetDeviceIdentifier());
        assertEquals(Engine.app().networkInfo.getNativeCellularNetworkType(), user.IUserAccountGetNativeCellularNetworkType());
    }

    @Test
    public void contactListGoesToTheEngineOnceLoadedAndAgainAfterAChange() throws Exception {
        // With the contacts permission granted, the first request loads the address book.
        // awaitRequest waits for the SetContactList with one contact, whose names and ids end up
        // in the shared UserAccount.
        support.Phone.addressBook("1", "Dora", "+49301111111");
        shadowOf(Engine.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        user.IUserAccountGetContactList();
        Engine.awaitRequest("SetContactList 1");
        assertArrayEquals(new String[] { "Dora" }, UserAccount.getInstance().contactNames);
        assertArrayEquals(new String[] { "1" }, UserAccount.getInstance().contactIds);
        // now loaded: sent at once
        user.IUserAccountGetContactList();
        assertEquals(2, count("SetContactList"));

        support.Phone.addressBook("1", "Dora", "+49301111111", "2", "Eve", "+49302222222");
        // A change notification on the raw contacts URI triggers a reload. The loop polls up to
        // 500 times, 10 ms apart (about 5 s), running the main looper and asking again until the
        // list with two contacts is sent.
        Engine.app().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
        for (int i = 0; i < 500 && !Engine.requested("SetContactList 2"); i++) {
            Thread.sleep(10);
            Engine.idle();
            user.IUserAccountGetContactList();
        }
        assertArrayEquals(new String[] { "Dora", "Eve" }, UserAccount.getInstance().contactNames);
    }

    /**
     * A local HTTP server on a free port answers /register with KEY-123. The callback must fetch
     * that URL and report the status and body back to the engine as "RegistrationResult 200
     * KEY-123".
     */
    @Test
    public void registrationUrlIsFetchedAndItsAnswerGoesToTheEngine() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", exchange -> {
            byte[] body = "KEY-123".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            user.IUserAccountCallRegistrationUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/register");
            Engine.awaitRequest("RegistrationResult 200 KEY-123");
        } finally {
            // Stopped in finally, so the server's port is freed even if the wait fails.
            server.stop(0);
        }
    }

    @Test
    public void exitEndsTheActiveCallAndStopsTheEngine() {
        MainActivity main = Engine.startMain();
        // One active call is registered, so exitApp has a call to end before it stops the engine.
        CallManager.getInstance().incrementCallCount(main);
        try {
            user.exitApp();
            assertTrue(Engine.requested("EndCall"));
            assertTrue(Engine.app().isExiting());
            // Exit ends the call, sets the exiting flag and broadcasts the Stopped engine state.
            assertEquals(VoipState.Stopped.getValue(), Engine.last("finarea.MobileVoip.Value.VCCB_STATE").getIntExtra("finarea.MobileVoip.Value.CURRENT_STATE", -1));
        } finally {
            // Resets the activity's exit flag and brings the call count back to zero, so later
            // tests start with no active call.
            BaseActivity.setExitApplication(false);
            while (CallManager.getInstance().getActiveCallCount() > 0) {
                CallManager.getInstance().notifyCallCountChanged(main);
            }
        }
    }
}
