/*
 * Acts as the account controller between the native UserAccount singleton and the Android UI. It
 * receives the library's IUserAccount* callbacks, keeps the current user state, the account
 * creation state machine, the pending phone verification requests, the billing, feedback and
 * banner state, and turns results into broadcasts, alert dialogs and toasts. Permission checks for
 * user actions are derived from the stored userState. The constructor must be followed by
 * setControls before any path that touches the session, configuration, network, contacts or client
 * controls or the application type. Most calls into the library are made while holding the CLock
 * lock, and asynchronous results are matched back to their requests by integer reference.
 */
package app.control;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.VerificationType;
import JavaVoipCommonCodebaseItf.VCCBException;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.contacts.ContactListener;
import app.contacts.ContactSource;
import app.contacts.ContactSync;
import app.dialogs.UserStateNotifier;
import util.BatchScope;
import util.Logger;
import app.network.CallLog;
import app.network.NetworkState;
import app.network.SipErrors;
import app.providers.ProviderListFragment;
import app.registration.UrlCallback;
import app.registration.UrlManager;
import report.ErrorReporter;
import app.sip.SipProviderListFragment;
import app.tasks.FingerprintTask;
import app.tasks.PushTask;
import app.verification.AutoVerifyCallerIdFragment;

import finarea.MobileVoip.ui.activities.BaseActivity;
import finarea.MobileVoip.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import keycollect.MobiCalls.R;

import shared.MobileVoip.AppServices;
import shared.MobileVoip.MobileApplication;

/**
 * Besides the account callbacks, it listens for loaded contacts (ContactListener), registration
 * URL results (UrlCallback) and call log queries (CallLog.CallLogListener).
 */
public class AppUserControl implements VoipUserAccount, ContactListener, UrlCallback, CallLog.CallLogListener
    {
    /**
     * Null until startBuyCredit or the buy-credit dialog button creates one; each new purchase
     * cancels the previous instance and replaces it, so getBillingHandler returns the latest
     * machine or null.
     */
    private                 BuyCreditState                              buyCredit;
    /**
     * This and the next four controls are assigned by setControls, not the constructor, so calls
     * that use them before setControls would dereference null.
     */
    private                 SessionControl                              sessionControl;
    private                 ConfigurationProxy                          configuration;
    private                 NetworkInfo                                 networkInfo;
    private                 VoipContacts                                contacts;
    private                 ClientControl                               clientControl;

    // retrieved from the application info of the configuration storage
    private                 IConfigurationStorage.ApplicationType       applicationType;

    /**
     * Verification type last reported by IValidateVerificationCode or
     * IUserAccountNewVerificationCodeResult; setCreationState copies it into the broadcast when
     * entering Asking_Validate_Code, so it must be stored before the creation event fires.
     */
    private                 int                                         validationType;

    /**
     * Written only by setCurrentUserState; every permission check, needsLogin and the SIP state
     * machine read it, so it starts as Unknown until the first logon result arrives.
     */
    private                 IUserAccount.UserState                      userState               = IUserAccount.UserState.Unknown;
    /**
     * Holds the state before the latest change; on a repeated report of the same state
     * setCurrentUserState sets it equal to the current one.
     */
    private                 IUserAccount.UserState                      previousUserState       = IUserAccount.UserState.Unknown;
    /**
     * Set once the library asks for contacts; nothing in this class clears it, so every later
     * onContactsLoaded pushes the refreshed list to the library.
     */
    private                 boolean                                     contactListRequested    = false;
    /**
     * One-element array the library fills with the reference of the pending auto login request
     * started by showWebsiteMessage; null means no such request is outstanding, which is how a
     * second website request is told to wait.
     */
    private                 int[]                                       autoLoginUrlRequest     = null;

    /**
     * Provider entries rebuilt by IUserAccountProviderListResult; only returned to callers while
     * providerListState is Received.
     */
    private                 ArrayList                                   providerList            = new ArrayList<>();
    /**
     * Idle means no list and no request, Receiving means a request is pending, Received means
     * providerList is valid; changed through setProviderListState except when getProviderEntries
     * forces Idle.
     */
    private                 VoipUserAccount.ReceiveState                providerListState       = VoipUserAccount.ReceiveState.Idle;
    /**
     * Array rather than int so GetProviderList can write the request reference into it;
     * cancelProviderListRequest reads element 0 to cancel.
     */
    private int[] providerListRequestId            = new int[1];
    // retry counter for the connectivity check when there is no internet
    private long noInternetRetries = 0L;

    // for request/retry validation code query
    private                 boolean                                     newCodeRequestSucceeded = false;

    // for requesting to create a new account
    private                 boolean                                     registrationCreating    = false;
    /**
     * Together with registrationCreating this flag is written and read under synchronized(this),
     * so getRegistrationResult returns a consistent pair.
     */
    private                 boolean                                     registrationSuccess     = false;

    /**
     * Kept apart from lastVerificationRequest so that validation results are matched through
     * handleValidationResult; starting any new request still cancels both.
     */
    private                 ValidateVerificationRequest                 validateRequest         = null;
    /**
     * The single pending or last finished non-validation request; the handle* methods only deliver
     * a result when its id and subclass match this object.
     */
    private                 VerificationRequest                         lastVerificationRequest = null;

    /**
     * Read by BuyCreditState.check: when mEnabled is true the purchase goes to Error with the
     * purchase-failed text, otherwise to InAppBillingNotPossible.
     */
    private final           ConnectionFlag                              connectionFlag          = new ConnectionFlag();

    /**
     * Last list received from IUserAccountSIPProviderListResult; stays null until the first
     * result, and getSipProviders returns it as is.
     */
    private                 String[]                                    sipProviders            = null;
    /**
     * Reference of the outstanding SIP provider list request; null means no request is pending, so
     * getSipProviders may start a new one.
     */
    private                 Integer                                     sipProvidersRequestId   = null;

    // site banners
    private                 BannerControl                               banners                 = new BannerControl();
    private                 BannerControl                               spareBanners            = new BannerControl();

    /**
     * Set before a purchase starts; the next balance increase uses it to choose between the in-app
     * and web purchase analytics labels, after which it is reset to false.
     */
    private                 boolean                                     inAppBillingPurchase    = false;
    /**
     * Connection type from the latest logon result, updated even when the reported state is
     * unchanged.
     */
    private                 IUserAccount.ConnectionType                 connectionType          = IUserAccount.ConnectionType.TCP;

    // callbacks of the top up and auto login url requests, by request reference
    private final           HashMap                                     topUpCallbacks          = new HashMap<>();
    /**
     * Like topUpCallbacks, maps an Integer request reference to its StatusListener; entries are
     * removed when the URL result arrives or cancelUrlRequest is called.
     */
    private final           HashMap                                     autoLoginCallbacks      = new HashMap<>();

    /**
     * Current step of account creation, advanced only by onCreationEvent through setCreationState.
     */
    private                 VoipUserAccount.CreationState               creationState           = VoipUserAccount.CreationState.Idle;
    /**
     * Balance item exposed by getSettings: label is the balance text, enabled turns true for low
     * balances, and weight keeps the last numeric balance so an increase can be detected; weight
     * is cleared on log off.
     */
    public                  VoipUserAccount.SettingsItem                userBalance             = new VoipUserAccount.SettingsItem(new VoipUserAccount.SettingsItem.SettingsListener() {});

    /**
     * Incremented for each alert; only the alert whose id equals this value can still be fetched
     * through getAlert.
     */
    private                 int                                         alertId                 = -1;
    private                 VoipUserAccount.AlertContent                lastAlert               = null;

    /**
     * Shared callback passed to every request factory; each finished request that asks for a
     * callback ends up in sendVerificationResult.
     */
    VoipUserAccount.VerificationCallback verificationCallback = new VoipUserAccount.VerificationCallback()
        {
        @Override
        public void onVerification(VoipUserAccount.PhoneVerification verification)
            {
            sendVerificationResult(verification);
            }
        };

    /**
     * The MobileApplication passed to the constructor, so casts of context to MobileApplication
     * hold and broadcasts are sent from the application context.
     */
    private                 Context                                     context;
    private                 MobileApplication                           application;
    private                 int                                         appId;
    /**
     * Created in the constructor from the application so its localized texts are loaded once.
     */
    private final           PermissionControl                           permissionControl;
    private                 FeedbackControl                             feedbackControl;
    private                 SipLoginStateMachine                        sipLogin;

    /**
     * Reads the phone number and verification list straight from the UserAccount singleton;
     * callers that need consistency take the CLock lock around it.
     */
    public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
        return UserAccount.getInstance().GetPhoneNumberInfo();
    }

    /**
     * Mutable holder whose mEnabled flag is consulted by BuyCreditState.check.
     */
    private class ConnectionFlag
        {
        boolean                                     mEnabled            = false;
        }

    /**
     * State machine for a credit purchase; state is the current step, notifiedState the step the
     * UI last acknowledged, so wasUserNotified reports whether a change is still unseen.
     */
    private class BuyCreditState implements VoipUserAccount.BillingHandler
        {
        private                     Integer                                         requestId               = null;
        private                     VoipUserAccount.BillingProduct[]                products                = null;
        private                     String                                          errorMessage            = null;

        private                     VoipUserAccount.BillingHandler.BillingState     state;
        private                     Long                                            timestamp;
        private                     VoipUserAccount.BillingHandler.BillingState     notifiedState;

        /**
         * Starts Idle with notifiedState equal to state, so wasUserNotified is true until the
         * state first changes.
         */
        private BuyCreditState()
            {
            state = VoipUserAccount.BillingHandler.BillingState.Idle;
            timestamp = null;
            notifiedState = state;
            }

        /**
         * The message is kept for getErrorMessage; the Error state is what the UI checks first.
         */
        private void setError(String error)
            {
            errorMessage = error;
            state = VoipUserAccount.BillingHandler.BillingState.Error;
            }

        /**
         * Decides the outcome once in-app billing is enabled by configuration: with the connection
         * flag set the purchase fails with an error text, otherwise in-app billing is marked as
         * not possible.
         */
        private void check()
            {
            if (connectionFlag.mEnabled)
                {
                setError(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                }
            else
                {
                state = VoipUserAccount.BillingHandler.BillingState.InAppBillingNotPossible;
                }
            }

        /**
         * Cancels the billing state machine.
         */
        public void cancelBilling() {
            switch (state) {
                case RequestingProductsList:
                case CheckingProductAllowed:
                    if (requestId != null) {
                        requestId = null;
                    }
                    break;
                default:
                    break;
            }
            state = VoipUserAccount.BillingHandler.BillingState.Cancelled;
        }

        /**
         * Records the current state as seen by the user, making wasUserNotified true until the
         * next change.
         */
        @Override
        public void setUserNotified()
            {
            Logger.debug("AppUserCtrl", "[BuyCredit::SetUserNotified] -> state: " + state);
            notifiedState = state;
            }

        @Override
        public boolean wasUserNotified()
            {
            Logger.debug("AppUserCtrl", "[BuyCredit::WasUserNotified] -> state: " + state + ", notifiedState: " + notifiedState);
            return (state == notifiedState);
            }

        @Override
        public VoipUserAccount.BillingHandler.BillingState getState() {
            return state;
        }

        @Override
        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public boolean isCancelled()
            {
            return state == VoipUserAccount.BillingHandler.BillingState.Cancelled;
            }

        @Override
        public boolean isInAppBillingNotPossible()
            {
            return state == VoipUserAccount.BillingHandler.BillingState.InAppBillingNotPossible;
            }

        @Override
        public boolean isBusy()
            {
            // These four states are the in-progress steps; Idle, Error, Cancelled and
            // InAppBillingNotPossible count as not busy.
            return (state == VoipUserAccount.BillingHandler.BillingState.ResolvingBillingSupported ||
                    state == VoipUserAccount.BillingHandler.BillingState.RequestingProductsList ||
                    state == VoipUserAccount.BillingHandler.BillingState.CheckingProductAllowed ||
                    state == VoipUserAccount.BillingHandler.BillingState.RequestingPurchase);
            }

        /**
         * Only acts from Idle, so calling it again after the machine moved on has no effect.
         */
        public void checkInitialState()
            {
            // starting state of the state machine
            if (state == VoipUserAccount.BillingHandler.BillingState.Idle)
                {
                // The inapp_billing configuration flag decides between running check() with a
                // broadcast and going straight to InAppBillingNotPossible without one.
                if (((MobileApplication) context).flagReader.isFlagEnabled(ConfigFlagSource.ConfigKey.inapp_billing))
                    {
                    check();

                    sendBuyCreditUpdateBroadcast();
                    }
                else
                    {
                    state = VoipUserAccount.BillingHandler.BillingState.InAppBillingNotPossible;
                    }
                }
            }
        }

    /**
     * Maps each AccountAction to a PermissionMessage whose alert item is null when the action is
     * allowed; the reason, action and suggestion texts are resolved from resources once in the
     * constructor.
     */
    private class PermissionControl
        {
        /**
         * When true, every check built on getPermissionMessage reports that the user should log
         * in, whatever userState says; set by signOut and cleared by a successful sign-in start, a
         * stored account, or a state change to LoggedOn or Connecting with credentials.
         */
        private boolean mPermissionControlOverride = false;

        Context context;

        private final PermissionMessage mPermissionAllowed;
        private final PermissionMessage mPermissionUndefined;
        private final PermissionMessage mPermissionShouldProvideCredentials;
        private final PermissionMessage mPermissionShouldLogin;
        private final PermissionMessage mPermissionShouldLogout;
        private final PermissionMessage mPermissionNotYetLoggedout;
        private final PermissionMessage mPermissionTemporarlyNotAuthorised;
        private final PermissionMessage mPermissionNoInternet;
        private final PermissionMessage mPermissionNoPhoneCountry;
        private final PermissionMessage mPermissionNoMobileNetwork;
        private final PermissionMessage mPermissionRoaming;
        private final PermissionMessage mPermissionNotAllowed;
        private final PermissionMessage mPermissionNoCallerId;
        private final PermissionMessage mPermissionNoValidOperator;

        private final String            descriptionBuyCredit;
        private final String            descriptionCallBack;
        private final String            descriptionCallVoip;
        private final String            descriptionCreateUser;
        private final String            descriptionForgotPassword;
        private final String            descriptionLocalAccess;
        private final String            descriptionLogIn;
        private final String            descriptionLogOut;
        private final String            descriptionManageCallerId;
        private final String            descriptionSendMessage;
        private final String            descriptionViewVoipContacts;
        private final String            descriptionInvitation;

        public          PermissionControl(Context context)
            {
            this.context = context;

            // Built with no alert item, so isAllowed is true for this message only; the checks
            // compare against it by identity.
            mPermissionAllowed =                new PermissionMessage();
            mPermissionUndefined =              new PermissionMessage  (null,                   this.context.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason),                    this.context.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));

            mPermissionShouldProvideCredentials = new PermissionMessage(null,                   this.context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason),    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
            mPermissionShouldLogin =            new PermissionMessage(null,                     this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason),         this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
            mPermissionShouldLogout =           new PermissionMessage(null,                     this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason),        this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
            // This and the next message are the only ones with an action text, which makes
            // checkPermissionMessage use the longer dialog format with a greeting and title.
            mPermissionNotYetLoggedout =        new PermissionMessage(this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction),       this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason),      this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
            mPermissionTemporarlyNotAuthorised = new PermissionMessage( this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction), this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason), this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
            mPermissionNoInternet =             new PermissionMessage(null,                     this.context.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason),            this.context.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
            // A null suggestion means checkPermissionMessage appends no suggestion sentence to the
            // dialog body.
            mPermissionNoPhoneCountry =         new PermissionMessage(null,                     this.context.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason),       null);
            mPermissionNoMobileNetwork =        new PermissionMessage(null,                     this.context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),      null);
            mPermissionRoaming =                new PermissionMessage(null,                     this.context.getResources().getString(R.string.AppUserControl_PermissionRoamingReason),              null);
            mPermissionNotAllowed =             new PermissionMessage(null,                     this.context.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason),           null);
            mPermissionNoCallerId               = new PermissionMessage( null, this.context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason), this.context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));
            // Reuses the no-mobile-network reason text, so the user sees the same explanation for
            // both operator states.
            mPermissionNoValidOperator =        new PermissionMessage(null,                     this.context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),      null);

            descriptionBuyCredit =       this.context.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
            descriptionCallBack =        this.context.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
            descriptionCallVoip =        this.context.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);
            descriptionCreateUser =      this.context.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
            descriptionForgotPassword =  this.context.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
            descriptionLocalAccess =     this.context.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
            descriptionLogIn =           this.context.getResources().getString(R.string.AppUserControl_DescriptionLogIn);
            descriptionLogOut =          this.context.getResources().getString(R.string.AppUserControl_DescriptionLogOut);
            descriptionManageCallerId =  this.context.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);
            descriptionSendMessage =     this.context.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);
            descriptionViewVoipContacts= this.context.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
            descriptionInvitation =      this.context.getResources().getString(R.string.AppUserControl_DescriptionInvitation);
            }

        /**
         * Verify permission for performing calls.
         */
        private PermissionMessage checkCallPermission()
            {
            // Starts from the user-state message and only when that allows the action also
            // requires the Phone2PhoneControl feature; a not-logged-on user gets the state
            // message, not the feature refusal.
            PermissionMessage result = getPermissionMessage();
            if (result.isAllowed())
                {
                if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed())
                    {
                    return mPermissionNotAllowed;
                    }
                result = mPermissionAllowed;
                }
            return result;
            }

        /**
         * Verify permission for the current login account to perform caller id operations.
         */
        private PermissionMessage checkCallerIdPermission()
            {
            // An empty or null caller id returned by getAccountId turns an allowed state into the
            // no-caller-id message.
            PermissionMessage message = getPermissionMessage();
            if (message.isAllowed())
                {
                String callerId = getAccountId();
                if (callerId != null && callerId.length() != 0)
                    {
                    return mPermissionAllowed;
                    }
                message = mPermissionNoCallerId;
                }
            return message;
            }

        /**
         * Verify permission for local access, including the relevant operator settings.
         */
        private PermissionMessage checkLocalAccessPermission()
            {
            // Checks in order: user state, local access feature, known phone country (-1 means
            // none), then operator state; roaming and any state other than the two listed failures
            // are allowed.
            PermissionMessage result = getPermissionMessage();
            if (result.isAllowed())
                {
                if (!LocalAccess.getInstance().IsLocalAccessAllowed())
                    {
                    return mPermissionNotAllowed;
                    }
                if (clientControl.getPhoneCountry() == -1)
                    {
                    return mPermissionNoPhoneCountry;
                    }
                switch (clientControl.getOperatorState())
                    {
                    case roaming:
                        result = mPermissionAllowed;
                        break;
                    case no_mobile_network:
                        return mPermissionNoMobileNetwork;
                    case no_valid_Operator:
                        return mPermissionNoValidOperator;
                    default:
                        return mPermissionAllowed;
                    }
                }
            return result;
            }

        /**
         * Derive permission message from current user state
         */
        private PermissionMessage getPermissionMessage()
            {
            // Example: userState Connecting with a stored username and password falls to the
            // default branch and gives the temporarily-not-authorised message; without credentials
            // it asks for credentials instead.
            if (mPermissionControlOverride)
                return mPermissionShouldLogin;

            switch (userState)
                {
                case LoggedOnFailed: return mPermissionShouldProvideCredentials;

                case Disconnected:
                case LoggingOn:
                case Connected: return mPermissionTemporarlyNotAuthorised;

                case NoInternet: return mPermissionNoInternet;
                case LoggedOff: return mPermissionShouldLogin;
                case LoggedOn: return mPermissionAllowed;
                default:
                    // Covers states not listed above, such as Unknown, Connecting or LogonRequest.
                    if (hasCredentials())
                        return mPermissionTemporarlyNotAuthorised;
                    // without credentials the user should provide them first
                    return mPermissionShouldProvideCredentials;
                }
            }

        /**
         * Returns sub-message (if any) for forgot action.
         */
        private PermissionMessage checkForgotPasswordPermission()
            {
            // Forgetting a password is allowed even without internet, unlike logging in, which
            // reports the no-internet message in that state.
            switch (userState)
                {
                case LoggedOnFailed:
                case NoInternet:
                case LoggedOff:
                    return mPermissionAllowed;

                case LoggedOn:
                    return mPermissionShouldLogout;

                default:
                    return mPermissionNotYetLoggedout;
                }
            }

        /**
         * Returns sub-message (if any) for login action.
         */
        private PermissionMessage checkLoginPermission()
            {
            // Used for both CreateUser and LogIn; a logged on user is told to log out first and
            // intermediate states report that logging out has not finished.
            switch (userState)
                {
                case LoggedOnFailed:
                case LoggedOff:
                    return mPermissionAllowed;

                case NoInternet:
                    return mPermissionNoInternet;

                case LoggedOn:
                    return mPermissionShouldLogout;

                default:
                    return mPermissionNotYetLoggedout;
                }
            }

        /**
         * Returns sub-message (if any) for topup action.
         */
        private PermissionMessage checkTopUpPermission()
            {
            // Needs both the LoggedOn state and feature number 6 of the account; any other state
            // gives the generic not-allowed message rather than a state-specific one.
            if (userState == IUserAccount.UserState.LoggedOn && UserAccount.getInstance().IsFeatureEnabled(6))
                return mPermissionAllowed;
            return mPermissionNotAllowed;
            }

        /**
         * Return sub-message (if any) for sms action.
         */
        private PermissionMessage checkSmsPermission()
            {
            // The BatchScope begin/end pair wraps the logging of this check; end runs in finally
            // so an exception still closes the scope.
            BatchScope.begin();
            try
                {
                if (Sms.getInstance().IsSmsAllowed())
                    {
                    BatchScope.log(this, "Allowed");
                    return mPermissionAllowed;
                    }

                BatchScope.log(this, "Not Allowed");
                return mPermissionNotAllowed;
                }

            finally
                {
                BatchScope.end();
                }
            }

        /**
         * Return sub-message (if any) for text message action.
         */
        private PermissionMessage checkSendMessagePermission()
            {
            // Holds the CLock lock for both checks; the SMS feature is checked first, so when SMS
            // is not allowed that refusal is shown even if the user is not logged on.
            CLock.getInstance().myLock();
            BatchScope.begin();
            PermissionMessage result;
            try
                {
                result = checkSmsPermission();
                if (result == mPermissionAllowed)
                    {
                    BatchScope.log(this, "Allowed");
                    result = getPermissionMessage();
                    }
                }

            finally
                {
                BatchScope.end();
                CLock.getInstance().myUnlock();
                }
            return result;
            }

        /**
         * Return sub-message (if any) for voip calling.
         */
        private PermissionMessage checkCallVoipPermission()
            {
            PermissionMessage result = getPermissionMessage();
            // A user state that already denies the action is returned as is; only an allowed state
            // is further limited by the VoIP call feature.
            return result.isAllowed() && !CallControl.getInstance().IsVoipCallAllowed() ? mPermissionNotAllowed : result;
            }

        /**
         * Returns true when username and password credentials are filled.
         */
        private boolean hasCredentials()
            {
            // Empty strings count as missing; a null account info from getAccountInfo also means
            // no credentials.
            IUserAccount.UserAccountInfo accountInfo = getAccountInfo();
            if (accountInfo != null)
                {
                if (accountInfo.sUserName != null && !accountInfo.sUserName.contentEquals(""))
                    {
                    if (accountInfo.sPassword != null && !accountInfo.sPassword.contentEquals(""))
                        {
                        return true;
                        }
                    }
                }
            return false;
            }

        /**
         * Text that names the action inside the permission dialog; actions without a case, such as
         * ForgotUsername or MobileTopUp, fall back to the enum name.
         */
        public String getActionDescription(VoipUserAccount.AccountAction eAction)
            {
            switch (eAction)
                {
                case BuyCredit: return descriptionBuyCredit;
                case CallBack: return descriptionCallBack;
                case CallVoip: return descriptionCallVoip;
                case CreateUser: return descriptionCreateUser;
                case ForgotPassword: return descriptionForgotPassword;
                case LocalAccess: return descriptionLocalAccess;
                case LogIn: return descriptionLogIn;
                case LogOut: return descriptionLogOut;
                case ManageCallerId: return descriptionManageCallerId;
                case SendMessage: return descriptionSendMessage;
                case ViewVOIPContacts: return descriptionViewVoipContacts;
                case SendInvitations: return descriptionInvitation;
                default: return eAction.toString();
                }
            }

        /**
         * Actions not listed return the undefined message, which is not allowed; SendInvitations
         * is gated on having a caller id.
         */
        public PermissionMessage getMessageForAction(VoipUserAccount.AccountAction accountAction)
            {
            switch (accountAction)
                {
                case BuyCredit:
                case LogOut:
                case ManageCallerId:
                case ViewVOIPContacts: return getPermissionMessage();
                case CallBack: return checkCallPermission();
                case CallVoip: return checkCallVoipPermission();
                case CreateUser:
                case LogIn: return checkLoginPermission();
                case ForgotPassword:
                case ForgotUsername: return checkForgotPasswordPermission();
                case LocalAccess: return checkLocalAccessPermission();
                case SendMessage: return checkSendMessagePermission();
                case SendInvitations: return checkCallerIdPermission();
                case MobileTopUp: return checkTopUpPermission();
                default: return mPermissionUndefined;
                }
            }

        /**
         * With an alertItem the denial texts are copied into it for the caller to display; with
         * null a dialog is shown here instead. Either way the return value tells whether the
         * action may go ahead.
         */
        public boolean checkPermissionMessage(VoipUserAccount.AccountAction accountAction, VoipUserAccount.AlertItem alertItem)
            {
            PermissionMessage message = getMessageForAction(accountAction);
            if (!message.isAllowed())
                {
                if (alertItem != null)
                    {
                    VoipUserAccount.AlertItem source = message.mAlertItem;
                    alertItem.text = source.text;
                    alertItem.subtitle = source.subtitle;
                    alertItem.title = source.title;
                    }
                else
                    {
                    String sBody;
                    // Only the two messages with an action text have a title, selecting the format
                    // that also includes the greeting resource.
                    if (message.mAlertItem.title != null)
                        {
                        sBody = String.format(Locale.US, context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction), context.getResources().getString(R.string.hello), message.mAlertItem.title, getActionDescription(accountAction), message.mAlertItem.text);
                        }
                    else
                        {
                        sBody = String.format(Locale.US, context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason), getActionDescription(accountAction), message.mAlertItem.text);
                        }
                    // Example: a no-internet denial has a suggestion, so its sentence is appended;
                    // a roaming denial has none and the body ends after the reason.
                    if (message.mAlertItem.subtitle != null)
                        {
                        sBody = sBody + String.format(Locale.US, context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion), message.mAlertItem.subtitle);
                        }

                    // The OK button has no listener, so dismissing the dialog does nothing
                    // further.
                    AppUserControl.this.showAlertDialog(context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle), sBody, new VoipUserAccount.AlertContent.AlertButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
                    }
                return false;
                }
            return true;
            }

        /**
         * Set a state where we allow permissions checking.
         */
        public void allowPermissionCheck()
            {
            mPermissionControlOverride = false;
            }

        /**
         * Set a state where every permission asks to log in first.
         */
        public void denyPermissionCheck()
            {
            mPermissionControlOverride = true;
            }

        /**
         * Only LoggedOn, or Connecting while credentials are stored, lift the log-in override;
         * other states leave it as it was.
         */
        public void onUserStateChanged(IUserAccount.UserState state)
            {
            if (state == IUserAccount.UserState.LoggedOn)
                {
                mPermissionControlOverride = false;
                }
            else if (state == IUserAccount.UserState.Connecting && hasCredentials())
                {
                mPermissionControlOverride = false;
                }
            }

        /**
         * Wraps an optional alert item whose fields hold action (title), reason (text) and
         * suggestion (subtitle).
         */
        private class PermissionMessage
            {
            VoipUserAccount.AlertItem mAlertItem;

            public          PermissionMessage()                                                                     { mAlertItem = null; }

            boolean                                 isAllowed()                                 { return (mAlertItem == null);                                  }

            public          PermissionMessage(String sAction, String sReason, String sSuggestion)    { mAlertItem = new VoipUserAccount.AlertItem(sAction, sReason, sSuggestion); }
            }
        }

    /**
     * Carries the current user state id so receivers can decide how to present the billing state.
     */
    private void sendBuyCreditUpdateBroadcast()
        {
        Intent buyCreditUpdate = new Intent("finarea.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
        buyCreditUpdate.putExtra("finarea.MobileVoip.Value.CURRENT_USER_STATE", getUserState().getId());
        context.sendBroadcast(buyCreditUpdate);
        }

    private void sendPhoneVerificationUpdateBroadcast()
        {
        BatchScope.begin();
        try
            {
            Intent verificationIntent = new Intent("finarea.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
            context.sendBroadcast(verificationIntent);
            }

        finally
            {
            BatchScope.end();
            }
        }

    /**
     * Every request factory calls this first, so at most one verification and one validation
     * request are pending at a time.
     */
    private void cancelVerificationRequests()
        {
        cancelLastVerificationRequest();
        cancelValidationRequest();
        }

    /**
     * A request that already finished is not cancelled again, but the reference is dropped either
     * way.
     */
    private void cancelValidationRequest()
        {
        if (validateRequest != null)
            {
            // The same rule is applied to lastVerificationRequest below; cancelling an unfinished
            // request finishes it without invoking the callback.
            if (!validateRequest.isVerified())
                {
                validateRequest.cancel();
                }
            validateRequest = null;
            }
        }

    private void cancelLastVerificationRequest()
        {
        Logger.debug("APPUSERCTRL", "[cancelLastVerificationRequest] -> lastVerificationRequest: " + lastVerificationRequest);
        if (lastVerificationRequest != null)
            {
            if (!lastVerificationRequest.isVerified())
                {
                lastVerificationRequest.cancel();
                }
            lastVerificationRequest = null;
            }
        }

    /**
     * Returns the website for the configured application type; for two types a product-specific
     * account page is built when GetWxxProductNr fills in a product number, otherwise a fixed
     * address is used.
     */
    private String getProviderUrl()
        {
        String sUrl;
        IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();

        switch (applicationType)
            {
            case MobileVoip:     if (UserAccount.getInstance().GetWxxProductNr(wxxProduct)) sUrl = String.format(Locale.US, "https://www.alpha-voice.example/mobile/myaccount.php?product=%d", wxxProduct.wxxProductNr);
                else                              sUrl = "http://www.alpha-voice.example/mobile/";                 break;
            case Scydo:
            case ScydoTest:      sUrl = "http://www.beta-voice.example/";                                                        break;
            case SipGo:          sUrl = "http://www.gamma-voice.example/";                                                       break;
            case YourDialer:     sUrl = "http://www.delta-voice.example/";                                                       break;
            case SoftDialer:     sUrl = "http://www.epsilon-voice.example/";                                                     break;
            case MobiCalls:      if (UserAccount.getInstance().GetWxxProductNr(wxxProduct)) sUrl = String.format(Locale.US, "https://www.zeta-voice.example/mobile/myaccount.php?product=%d", wxxProduct.wxxProductNr);
                else                              sUrl = "http://www.zeta-voice.example/";                         break;
            default:             sUrl = "http://www.vendor.example/";                                                            break;
            }
        return sUrl;
        }

    /**
     * Collects numbers: the VoIP-in number first when asked and non-empty, then each listed number
     * that passes the verified filter and, if allowedTypes is given, whose type is in it. Example:
     * allowedTypes {Mobile} keeps only mobile numbers, while null keeps all types.
     */
    private ArrayList getVerifiedPhoneNumbers(boolean verifyVoipIn, boolean onlyVerified, UserAccount.PhoneNumberType[] allowedTypes)
        {
        ArrayList result = new ArrayList<>();

        // Only the read of the number info is locked; the list is walked after the lock is
        // released.
        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo phoneNumberInfo = getPhoneNumberInfo();
        CLock.getInstance().myUnlock();
        if (phoneNumberInfo != null)
            {
            if (verifyVoipIn && phoneNumberInfo.VoipInNr != null && !phoneNumberInfo.VoipInNr.contentEquals(""))
                {
                result.add(phoneNumberInfo.VoipInNr);
                }
            for (UserAccount.PhoneVerifyInfo itr : phoneNumberInfo.phoneVerifyInfoList)
                {
                if (onlyVerified && !itr.verified)
                    {
                    continue;
                    }
                // With a type filter the number is added at most once (break) and the outer loop
                // continues, so the unfiltered add below is skipped.
                if (allowedTypes != null)
                    {
                    for (UserAccount.PhoneNumberType itr2 : allowedTypes)
                        {
                        if (itr2 == itr.phoneInfo.phoneNrType)
                            {
                            result.add(itr.phoneInfo.phoneNr);
                            break;
                            }
                        }
                    continue;
                    }
                result.add(itr.phoneInfo.phoneNr);
                }
            }

        return result;
        }

    /**
     * Synchronized transition table for account creation; an event not listed for the current
     * state is ignored. Example: Idle + create_requested goes to Creating, then ask_validation to
     * Asking_Validate_Code, then validation_requested to Validating and validation_ok to Created,
     * while validation_wrong returns to Asking_Validate_Code.
     */
    private synchronized void onCreationEvent(CreationEvent creationEvent)
        {
        BatchScope.log(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, creationState);

        switch (creationState)
            {
            case Idle:
                {
                switch (creationEvent)
                    {
                    case create_requested: setCreationState(VoipUserAccount.CreationState.Creating); break;
                    default: break;
                    }
                break;
                }

            case Creating:
                {
                switch (creationEvent)
                    {
                    case disconnected:
                    case create_failed: setCreationState(VoipUserAccount.CreationState.Idle); break;
                    case ask_validation: setCreationState(VoipUserAccount.CreationState.Asking_Validate_Code); break;
                    default: break;
                    }
                break;
                }

            case Asking_Validate_Code:
                {
                switch(creationEvent)
                    {
                    case disconnected:
                    case create_failed:
                    case validation_cancelled: setCreationState(VoipUserAccount.CreationState.Idle); break;
                    case validation_requested: setCreationState(VoipUserAccount.CreationState.Validating); break;
                    case request_new_validate_code: setCreationState(VoipUserAccount.CreationState.Wait_Request_New_Validate_Code_Result); break;
                    default: break;
                    }
                break;
                }

            case Validating:
                {
                switch (creationEvent)
                    {
                    case disconnected: setCreationState(VoipUserAccount.CreationState.Idle); break;
                    case validation_ok: setCreationState(VoipUserAccount.CreationState.Created); break;
                    case validation_wrong: setCreationState(VoipUserAccount.CreationState.Asking_Validate_Code); break;
                    default: break;
                    }
                break;
                }

            // While waiting for a new code, disconnects and failures are ignored; only the result
            // event leaves this state.
            case Wait_Request_New_Validate_Code_Result:
                {
                switch(creationEvent)
                    {
                    case request_new_validate_code_result: setCreationState(VoipUserAccount.CreationState.Asking_Validate_Code); break;
                    default: break;
                    }
                break;
                }

            default:
                break;
            }
        }

    /**
     * Analytics are only sent when the application instance exists; LoggedOn and LoggedOnFailed
     * additionally log a login event, and every state adds one tracked event with count 1.
     */
    private void trackUserState(IUserAccount.UserState state)
        {
        if (MobileApplication.instance != null)
            {
            String action;
            switch (state)
                {
                case LoggedOnFailed:        action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOnFailed);

                    MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn), action);
                    break;
                case Disconnected:          action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDisconnected); break;
                case NoInternet:            action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateNoInternet); break;
                case LoggedOff:             action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff); break;
                case LoggedOn:              action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn);

                    MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn), action);
                    break;
                default:                    action = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDefault) + state; break;
                }
            MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_UserControl), action, context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        }

    /**
     * Turns a finished verification into UI feedback: success broadcasts the number and method,
     * already-verified is reported as a done broadcast with success true, and other failures show
     * a dialog and/or broadcast a failure intent and return early.
     */
    private void sendVerificationResult(VoipUserAccount.PhoneVerification passedVerificationRequest)
        {
        // the results of allowed types and anonymous caller id requests are only stored, not broadcast
        if (!(passedVerificationRequest instanceof AllowedVerificationTypesRequest) && !(passedVerificationRequest instanceof AllowedAnonymousCallerIdRequest))
            {
            // Validation results use their own action so receivers can tell code validation from
            // the initial verification request.
            String sAction;
            if (passedVerificationRequest instanceof ValidateVerificationRequest)
                {
                sAction = "finarea.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
                }
            else
                {
                sAction = "finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
                }
            // The message resource is looked up by name from the result code's string form, so
            // each code needs a matching PhoneNumbersActivity_Errorcode_ string resource.
            int resourceTagId = context.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_" + passedVerificationRequest.getResultCode().toString(), "string", context.getPackageName());
            String sMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(resourceTagId));
            String sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_Errorcode_TitleMessage));

            Logger.debug("CLI", "[AppUserControl] sendVerificationResult, VALUE_VERIFICATION_RESULT_CODE: " + passedVerificationRequest.getResultCode().toString() + ", message: " + sMessage);

            Intent verificationResultIntent;

            // For success both the number-type and verification-type extras carry the method code.
            if (passedVerificationRequest.getResultCode() == VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess)
                {
                verificationResultIntent = new Intent(sAction);
                verificationResultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", passedVerificationRequest.getPhoneNumber());
                verificationResultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", passedVerificationRequest.getMethod().getCode());
                verificationResultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", passedVerificationRequest.getMethod().getCode());
                }
            else
                {
                // rcAlreadyVerified falls through to the done broadcast below, treating an already
                // verified number like a success.
                if (passedVerificationRequest.getResultCode() != VoipUserAccount.PhoneVerification.VerificationResultCode.rcAlreadyVerified)
                    {
                    Intent failureIntent = new Intent(sAction);
                    failureIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_PHONENR", passedVerificationRequest.getPhoneNumber());
                    failureIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_PHONENR_TYPE", passedVerificationRequest.getMethod().getCode());
                    failureIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_RESULT_CODE", passedVerificationRequest.getResultCode().getCode());
                    failureIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sMessage);
                    failureIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
                    failureIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", passedVerificationRequest.getMethod().getCode());

                    Logger.debug("CLI", "[AppUserControl] ShowAlertDialog + sTitle: " + sTitle + ", VALUE_VERIFICATION_RESULT_CODE: " + passedVerificationRequest.getResultCode());

                    VoipUserAccount.PhoneVerification.VerificationResultCode resultCode = passedVerificationRequest.getResultCode();
                    // The three auto-verify capacity codes get an OK dialog plus an immediate
                    // broadcast; velocity-exceeded gets a broadcast only; any other failure gets a
                    // Retry/Cancel dialog that broadcasts only when Retry is pressed.
                    if (resultCode != VoipUserAccount.PhoneVerification.VerificationResultCode.rcAutoverifyMaxAttemptsExceeded
                            && resultCode != VoipUserAccount.PhoneVerification.VerificationResultCode.rcAutoverifyNoFreeLinenumber
                            && resultCode != VoipUserAccount.PhoneVerification.VerificationResultCode.rcAutoverifyNoFreeCode)
                        {
                        if (resultCode == VoipUserAccount.PhoneVerification.VerificationResultCode.rcAccountUsernameVelocityExceeded)
                            {
                            context.sendBroadcast(failureIntent);
                            }
                        else
                            {
                            // The failure intent is sent from the Retry listener with the retry
                            // extra set; Cancel has no listener, so cancelling sends nothing.
                            showAlertDialog(sTitle, sMessage, new VoipUserAccount.AlertContent.AlertButton(context.getResources().getString(R.string.Global_ButtonTextRetry),
                                    new DialogInterface.OnClickListener()
                                        {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                            {
                                            failureIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_RETRY", true);
                                            context.sendBroadcast(failureIntent);
                                            }
                                        }),
                                    new VoipUserAccount.AlertContent.AlertButton(context.getResources().getString(R.string.Global_ButtonTextCancel), null));
                            }
                        }
                    else
                        {
                        // Overwrites the number-type extra with the Mobile type before the intent
                        // is broadcast below.
                        failureIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_PHONENR_TYPE", UserAccount.PhoneNumberType.Mobile);
                        showAlertDialog(sTitle, sMessage, new VoipUserAccount.AlertContent.AlertButton(context.getResources().getString(R.string.Global_ButtonTextOk),
                                new DialogInterface.OnClickListener()
                                    {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                        {
                                        // Reads the top fragment when OK is pressed, not when the
                                        // dialog was created.
                                        String sLastActivity = BaseActivity.currentActivity.getTopFragmentName();

                                        // The retry-later broadcast is only sent if the
                                        // auto-verify caller id screen is still on top, in
                                        // addition to the broadcast already sent below.
                                        if (sLastActivity != null && sLastActivity.contentEquals(AutoVerifyCallerIdFragment.class.getName()))
                                            {
                                            failureIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_RETRY_LATER", true);
                                            context.sendBroadcast(failureIntent);
                                            }
                                        }
                                    }), null);
                        context.sendBroadcast(failureIntent);
                        }
                    Logger.debug("CLI", "[AppUserControl] sendVerificationResult <" + sAction + ">, VALUE_VERIFICATION_RESULT_CODE: " + passedVerificationRequest.getResultCode() + "phoneNumber: " + passedVerificationRequest.getPhoneNumber());
                    // Returning here skips the common broadcast at the end of the method.
                    return;
                    }
                // Reached only for rcAlreadyVerified; the action variable is updated to match so
                // the final log names the intent actually sent.
                verificationResultIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
                verificationResultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
                verificationResultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", passedVerificationRequest.getPhoneNumber());
                verificationResultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", passedVerificationRequest.getMethod().getCode());
                verificationResultIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_RESULT_CODE", passedVerificationRequest.getResultCode().getCode());

                String sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
                verificationResultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sMessage);
                verificationResultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sHeader);

                sAction = "MobibleVoipApplication_Broadcast_Verification_Done";
                }

            Logger.debug("CLI", "[AppUserControl] SendBroadcast <" + sAction + ">, VALUE_VERIFICATION_RESULT_CODE: " + passedVerificationRequest.getResultCode());
            context.sendBroadcast(verificationResultIntent);
            }
        }

    /**
     * Every transition is tracked and broadcast with both the old and new state values, even when
     * they are equal.
     */
    private  void  setCreationState(VoipUserAccount.CreationState newState)
        {
        AppServices.instance.track(AppServices.TrackCategory.Creation, "Creation is " + newState.toString());

        // remember previous state
        VoipUserAccount.CreationState previous = creationState;
        creationState = newState;

        Intent creationIntent = new Intent("finarea.MobileVoip.BroadCastId.CREATION");
        creationIntent.putExtra("finarea.MobileVoip.Value.CREATION_TO_STATE", newState.getValue());
        creationIntent.putExtra("finarea.MobileVoip.Value.CREATION_FROM_STATE", previous.getValue());
        // Only the entry into Asking_Validate_Code carries the validation type, so it must be
        // stored before the event.
        if (newState == VoipUserAccount.CreationState.Asking_Validate_Code)
            {
            creationIntent.putExtra("finarea.MobileVoip.Value.VALIDATION_TYPE", validationType);
            }

        // The outcome of a new-code request is attached only on the
        // Wait_Request_New_Validate_Code_Result to Asking_Validate_Code transition.
        if (previous == VoipUserAccount.CreationState.Wait_Request_New_Validate_Code_Result && newState ==  VoipUserAccount.CreationState.Asking_Validate_Code)
            {
            creationIntent.putExtra("finarea.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newCodeRequestSucceeded);
            }

        BatchScope.log(this, "setCreationState - from: %s to: %s", previous, newState);
        context.sendBroadcast(creationIntent);
        }

    /**
     * Updates the shared balance item and sends the same text to three receivers (main view,
     * drawer and login screen) as separate broadcasts.
     */
    private void setUserBalance(String title, boolean enabled)
        {
        userBalance.label = title;
        userBalance.enabled = enabled;

        Intent balanceIntent = new Intent("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
        balanceIntent.putExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION", title);
        balanceIntent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(balanceIntent);

        Intent drawer_balanceIntent = new Intent("finarea.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        drawer_balanceIntent.putExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION", title);
        drawer_balanceIntent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(drawer_balanceIntent);

        Intent login_balanceIntent = new Intent("finarea.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
        login_balanceIntent.putExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION", title);
        login_balanceIntent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(login_balanceIntent);
        }

    /**
     * The state changes at once on the calling thread, while the fragment is told on the UI
     * thread; the intent is handed to the fragment directly rather than broadcast.
     */
    private void setProviderListState(VoipUserAccount.ReceiveState newState)
        {
        providerListState = newState;
        Intent broadcastProviderListState = new Intent("finarea.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
        broadcastProviderListState.putExtra("finarea.MobileVoip.Value.PROVIDER_LIST_STATE", newState.getValue());
        // Uses the MainActivity singleton, so a provider list fragment is only updated while that
        // activity exists.
        MainActivity.instance.runOnUiThread(new Runnable()
            {
            @Override
            public void run()
                {
                BatchScope.log(this, "setProviderListState - to: %s", providerListState.toString());

                ProviderListFragment fragment = (ProviderListFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag(ProviderListFragment.class.getName());
                if (fragment != null) fragment.onProviderListState(broadcastProviderListState);
                }
            });
        }

    /**
     * Failure is reported as not creating and not successful with the given error code.
     */
    private void setRegistrationFailure(int iError)
        {
        sendRegistrationBroadcast(false, false, iError);
        }

    /**
     * The flags are updated under the object lock and then read back for the intent, so the intent
     * reports the values just stored.
     */
    private void sendRegistrationBroadcast(boolean valueCreating, boolean valueSuccess, int valueError)
        {
        synchronized (this)
            {
            registrationCreating =  valueCreating;
            registrationSuccess =   valueSuccess;
            }
        // Header and text are both resolved from the same error code through SipErrors.
        String sError = SipErrors.getErrorHeader(SipErrors.fromCode(valueError), context);
        String sErrorText = SipErrors.getErrorText(SipErrors.fromCode(valueError), context);

        Intent i = new Intent("finarea.Scydo.BroadCastId.REGISTRATION");
        i.putExtra("finarea.Scydo.Value.REGISTRATION_RESULT", registrationSuccess);
        i.putExtra("finarea.Scydo.Value.REGISTRATION_STATE", registrationCreating);
        i.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR", valueError);
        i.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR_STRING", sErrorText);
        i.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR_HEADER", sError);

        context.sendBroadcast(i);
        }

    private void setRegistrationSuccess()
        {
        sendRegistrationBroadcast(false, true, 0);
        }

    /**
     * Tells a visible SIP provider fragment to reload on the UI thread; the list itself is already
     * stored in sipProviders.
     */
    private void notifySipProviderListChanged()
        {
        MainActivity.instance.runOnUiThread(new Runnable()
            {
            @Override
            public void run()
                {
                BatchScope.log(this, "setSIPProviderListState - to: %s", sipProviders.toString());

                SipProviderListFragment fragment = (SipProviderListFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag(SipProviderListFragment.class.getName());
                if (fragment != null) fragment.onSipProvidersChanged();
                }
            });
        }

    /**
     * Each factory follows the same order: cancel pending requests, create the request, start it,
     * then remember it as lastVerificationRequest. A start that fails finishes the request at once
     * with rcSystemError and no callback.
     */
    private VoipUserAccount.PhoneVerification newAutoVerificationRequest(VoipUserAccount.VerificationCallback callback)
        {
        cancelVerificationRequests();
        AutoVerificationRequest result = new AutoVerificationRequest(callback);
        result.startAutoVerification();
        lastVerificationRequest = result;
        return result;
        }

    private VoipUserAccount.PhoneVerification newCallEndVerificationRequest(String phoneNr, VoipUserAccount.VerificationCallback callback)
        {
        cancelVerificationRequests();
        CallEndAutoVerificationRequest result = new CallEndAutoVerificationRequest(callback);
        result.startCallEndVerification(phoneNr);
        lastVerificationRequest = result;
        return result;
        }

    private VoipUserAccount.PhoneVerification newCancelAutoVerificationRequest(String phoneNr, VoipUserAccount.VerificationCallback callback)
        {
        cancelVerificationRequests();
        CancelAutoVerificationRequest result = new CancelAutoVerificationRequest(callback);
        result.startCancelAutoVerification(phoneNr);
        lastVerificationRequest = result;
        return result;
        }

    private VoipUserAccount.PhoneVerification newAnonymousCallerIdRequest(VoipUserAccount.VerificationCallback callback)
        {
        cancelVerificationRequests();
        AllowedAnonymousCallerIdRequest result = new AllowedAnonymousCallerIdRequest(callback);
        result.startAnonymousCallerIdRequest();
        lastVerificationRequest = result;
        return result;
        }

    private VoipUserAccount.PhoneVerification newAllowedTypesRequest(String phoneNr, VoipUserAccount.VerificationCallback callback)
        {
        cancelVerificationRequests();
        AllowedVerificationTypesRequest result = new AllowedVerificationTypesRequest(callback);
        result.startAllowedTypesRequest(phoneNr);
        lastVerificationRequest = result;
        return result;
        }

    private VoipUserAccount.PhoneVerification newNarratorVerificationRequest(String phoneNr, VoipUserAccount.VerificationCallback callback)
        {
        cancelVerificationRequests();
        NarratorVerificationRequest result = new NarratorVerificationRequest(callback);
        result.startNarratorVerification(phoneNr);
        lastVerificationRequest = result;
        return result;
        }

    private VoipUserAccount.PhoneVerification newSmsVerificationRequest(String phoneNr, VoipUserAccount.VerificationCallback callback)
        {
        cancelVerificationRequests();
        SmsVerificationRequest result = new SmsVerificationRequest(callback);
        result.startSmsVerification(phoneNr);
        lastVerificationRequest = result;
        return result;
        }

    /**
     * The only factory that stores its request in validateRequest instead of
     * lastVerificationRequest; it still cancels the last verification request first.
     */
    private VoipUserAccount.PhoneVerification newValidationRequest(String phoneNr, String code, VoipUserAccount.VerificationCallback callback)
        {
        cancelVerificationRequests();
        ValidateVerificationRequest result = new ValidateVerificationRequest(callback);
        result.startValidation(phoneNr, code);
        validateRequest = result;
        return result;
        }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context is the application, not an activity.
     */
    private void openUrl(String sUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
        }

    /**
     * Returns whether the dialog was shown, which depends on the buy_credit flag; the Buy button
     * only starts a purchase when the user is logged on at the moment of the click.
     */
    @Override
    public boolean showBuyCreditDialog()
        {
        if (application.flagReader.isFlagEnabled(ConfigFlagSource.ConfigKey.buy_credit))
            {
            showAlertDialog(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle)),
                    ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)),
                    new VoipUserAccount.AlertContent.AlertButton(context.getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit),
                            new DialogInterface.OnClickListener()
                                {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                    {
                                    if (getUserState() == IUserAccount.UserState.LoggedOn)
                                        {
                                        // The previous purchase is cancelled under the lock before
                                        // being replaced.
                                        if (buyCredit != null)
                                            {
                                            CLock.getInstance().myLock();
                                            buyCredit.cancelBilling();
                                            CLock.getInstance().myUnlock();
                                            }
                                        buyCredit = new BuyCreditState();
                                        // A fresh BuyCreditState is Idle, so in practice the
                                        // inapp_billing flag decides whether the buy credit page
                                        // opens.
                                        if (buyCredit.state == VoipUserAccount.BillingHandler.BillingState.Idle
                                                && ((MobileApplication) context).flagReader.isFlagEnabled(ConfigFlagSource.ConfigKey.inapp_billing))
                                            {
                                            inAppBillingPurchase = true;
                                            buyCredit.check();
                                            MainActivity.instance.showBuyCreditPage();
                                            }
                                        }
                                    }
                                }),
                    new VoipUserAccount.AlertContent.AlertButton(context.getResources().getString(R.string.close), null));
            return true;
            }
        return false;
        }

    /**
     * Like the other request methods, this cancels any pending verification and validation before
     * starting; it is also called on each log on.
     */
    public VoipUserAccount.PhoneVerification requestAllowedAnonymousCallerId() {
        return newAnonymousCallerIdRequest(verificationCallback);
        }

    public VoipUserAccount.PhoneVerification requestAllowedVerificationTypes(String phoneNr) {
        return newAllowedTypesRequest(phoneNr, verificationCallback);
        }

    /**
     * Null until a purchase has been started.
     */
    public VoipUserAccount.BillingHandler getBillingHandler() {
        return buyCredit;
        }

    /**
     * Reads the currency code under the lock and maps EUR, GBP and USD case-insensitively to their
     * symbols; any other code is returned unchanged, e.g. "gbp" gives £ and "CHF" stays "CHF".
     */
    public String getCurrencySymbol() {
        String sCurrencySymbol;

        CLock.getInstance().myLock();
        try {
            sCurrencySymbol = UserAccount.getInstance().GetCurrency();
        } finally {
            CLock.getInstance().myUnlock();
        }
        if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0) {
            sCurrencySymbol = "€";
        }

        if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0) {
            sCurrencySymbol = "£";
        }

        if (sCurrencySymbol.compareToIgnoreCase("USD") == 0) {
            sCurrencySymbol = "$";
        }

        return sCurrencySymbol;
    }

    /**
     * Display a titled message to the end-user via a Toast.
     */
    @Override
    public void showPopupToast(String sTitle, String sText, int iDuration, int iGravity) {
        Logger.info("CONTROL", "PopupToast - sTitle=\"" + sTitle + "\", sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

        Intent popUp = new Intent("finarea.MobileApplication.Value.POPUP_TOAST");
        popUp.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_TITLE", sTitle);
        popUp.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        popUp.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        popUp.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);
        // use the current activity, else the last one
        BaseActivity verifiedCurrentActivity = BaseActivity.currentActivity;
        // Falls back to the last known activity when none is current; with neither, the toast is
        // dropped.
        if (verifiedCurrentActivity == null) verifiedCurrentActivity = BaseActivity.lastActivity;
        final BaseActivity current = verifiedCurrentActivity;
        // The intent is not broadcast; it is handed to the activity on its UI thread, and a
        // finishing activity is skipped.
        if (current != null)
            current.runOnUiThread(new Runnable()
            {
            @Override
            public void run()
                {
                if (!current.isFinishing())
                    {
                    current.showPopupToast(popUp);
                    }
                }
            });
        }

    /**
     * Comes straight from the library and may be null, which setCurrentUserState checks.
     */
    public String getUserName() {
        Logger.debug("UserControl", "[AppUserControl::GetUserName]");

        return UserAccount.getInstance().GetCurrentUserName();
    }

    /**
     * Get the currently available list of providers
     *
     * @param refresh
     *            set to True to reset the current list and load a new one.
     * @return null if there is no list available; or a list of providers
     */
    public ArrayList getProviderEntries(boolean refresh) {
        // Forcing Idle does not cancel an outstanding request. The Idle branch starts a request
        // and returns null; if the start failed (non-zero) the cancel call finds the state not
        // Receiving and does nothing. Only a Received list is returned.
        if (refresh)
            {
            providerListState = VoipUserAccount.ReceiveState.Idle;
            }

        switch (providerListState)
            {
            case Idle:
                {
                if (requestProviderList() != 0)
                    {
                    cancelProviderListRequest();
                    }
                return null;
                }

            case Received:
                {
                return providerList;
                }

            default:
                return null;
            }
        }

    public int getApplicationId() {
        IConfigurationStorage.CApplicationInfo appInfo = new IConfigurationStorage.CApplicationInfo();
        configuration.IConfigurationStorageGetApplicationInfo(appInfo);
        appInfo.sApplicationName.contains("MobileVOIP");
        return 0;
    }

    /**
     * Only creates the inner controllers; setControls must be called before the control references
     * and applicationType are used.
     */
    public AppUserControl(MobileApplication application, int appId) {
        this.context = application;
        this.application = application;
        this.appId = appId;
        permissionControl = new PermissionControl(application);
        feedbackControl = new FeedbackControl();
        sipLogin = new SipLoginStateMachine(context, this);
    }

    public String getLabelName() {
        return UserAccount.getInstance().GetLabelName();
    }

    /**
     * Returns null when GetSIPUserAccount reports a non-zero result, which hasCredentials and
     * needsLogin treat as no credentials.
     */
    @Override
    public IUserAccount.UserAccountInfo getAccountInfo() {
        Logger.debug("UserControl", "[AppUserControl::GetCurrentAccountInfo]");

        IUserAccount.UserAccountInfo result = new IUserAccount.UserAccountInfo();
        if (UserAccount.getInstance().GetSIPUserAccount(result) == 0)
            return result;
        return null;
        }

    /**
     * Failure and success callbacks for each request type route into the matching handle* method,
     * where the reference is compared with the pending request; success passes rcSuccess's code.
     */
    @Override
    public void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int resultCode) {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountAutoVerificationRequestFailed] resultCode: " + resultCode);
        handleAutoVerificationResult(iSystemReference, false, resultCode, "");
        }

    @Override
    public void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String autoVerifyNumber) {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountAutoVerificationRequestSuccess] autoVerifyNumber: " + autoVerifyNumber);
        handleAutoVerificationResult(iSystemReference, true, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess.getCode(), autoVerifyNumber);
        }

    @Override
    public void IUserAccountBannerHide() {
        banners.clearBanner();
        }

    @Override
    public void IUserAccountBannerShowContent(String sHostText, String sImageUrl) {
        banners.showWebBanner(sHostText, sImageUrl);
        }

    @Override
    public void IUserAccountBannerThirdParty(String[] keys, String[] values) {
        banners.showThirdPartyBanner(keys, values);
        }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String verifiedPhoneNr, int resultCode) {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountCallEndAutoVerificationRequestFailed] sVerifiedPhonenumber: " + verifiedPhoneNr + " resultCode: " + resultCode);
        handleCallEndVerificationResult(iSystemReference, false, resultCode, verifiedPhoneNr);
        }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String verifiedPhoneNr) {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountCallEndAutoVerificationRequestSuccess] sVerifiedPhonenumber: " + verifiedPhoneNr);
        handleCallEndVerificationResult(iSystemReference, true, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess.getCode(), verifiedPhoneNr);
        }

    /**
     * The registration URL is fetched with reference 0, and the outcome arrives through
     * onRegistrationResult.
     */
    @Override
    public void IUserAccountCallRegistrationUrl(String sUrl) {
        BatchScope.log(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
        AppServices.instance.track(AppServices.TrackCategory.VCCB, "IUserAccountCallRegistrationUrl");
        UrlManager.getInstance().request(0, sUrl, this);
        }

    @Override
    public void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int resultCode) {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference + " resultCode: " + resultCode);
        handleCancelVerificationResult(iSystemReference, false, resultCode);
        }

    @Override
    public void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference) {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference);
        handleCancelVerificationResult(iSystemReference, true, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess.getCode());
        }

    @Override
    public void IUserAccountCancelGetLocation(int iSystemReference) {
        }

    /**
     * Success only updates the registration broadcast; failure also moves the creation state
     * machine back to Idle through create_failed.
     */
    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType type, boolean bSuccess, int iError, int iErrorCode) {
        BatchScope.log(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", type.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
        AppServices.instance.track(AppServices.TrackCategory.VCCB,  "IUserAccountCreateAccountResult");
        if (bSuccess)
            {
            setRegistrationSuccess();
            }
        else
            {
            setRegistrationFailure(iError);
            onCreationEvent(CreationEvent.create_failed);
            }
        }

    /**
     * Failures of the anonymous caller id and allowed types requests are only logged, so those
     * requests stay unfinished until cancelled or replaced.
     */
    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int resultCode)
        {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestFailed] -- TODO -- iSystemReference:" + iSystemReference + " resultCode: " + resultCode);
        }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAnonymousCallerIdAllowed)
        {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestSuccess] iSystemReference:" + iSystemReference + " bAllowed: "  + bAnonymousCallerIdAllowed);
        handleAnonymousCallerIdResult(iSystemReference, bAnonymousCallerIdAllowed);
        }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int resultCode) {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountGetAllowedVerificationTypesRequestFailed] -- TODO -- iSystemReference:" + iSystemReference + " resultCode: " + resultCode);
        }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] eAllowedTypes) {
        Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountGetAllowedVerificationTypesRequestSuccess] iSystemReference:" + iSystemReference + " iAllowedTypesCount: "  + iAllowedTypesCount);
        handleAllowedVerificationTypes(iSystemReference, iAllowedTypesCount, eAllowedTypes);
        }

    /**
     * A URL result is matched in order against the website request, the top-up callbacks and the
     * auto login callbacks; a reference matching none is ignored. Each matching entry is consumed
     * so a callback fires once.
     */
    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iReference, int iResult, String sAutoLoginUrl)
        {
        CLock.getInstance().myLock();
        BatchScope.begin();
        try
            {
            // For the website request a non-zero result falls back to the provider website instead
            // of the auto login URL.
            if (autoLoginUrlRequest != null && autoLoginUrlRequest[0] == iReference)
                {
                autoLoginUrlRequest = null;
                // fall back to the provider website when no auto login url could be retrieved
                openUrl(iResult != 0 ? getProviderUrl() : sAutoLoginUrl);
                }
            else if (topUpCallbacks.containsKey(iReference))
                {
                // The int reference is boxed to an Integer so remove deletes the map entry instead
                // of being read as an index.
                VoipUserAccount.StatusListener callback = (VoipUserAccount.StatusListener) topUpCallbacks.remove(Integer.valueOf(iReference));
                if (iResult == 0)
                    {
                    callback.onUrlReceived(sAutoLoginUrl);
                    }
                else
                    {
                    callback.onFailed();
                    }
                }
            else if (autoLoginCallbacks.containsKey(iReference))
                {
                VoipUserAccount.StatusListener callback = (VoipUserAccount.StatusListener) autoLoginCallbacks.remove(Integer.valueOf(iReference));
                if (iResult == 0)
                    {
                    callback.onUrlReceived(sAutoLoginUrl);
                    }
                else
                    {
                    callback.onFailed();
                    }
                }
            }

        finally
            {
            BatchScope.end();
            CLock.getInstance().myUnlock();
            }
        }

    @Override
    public int IUserAccountGetConnectionType()
        {
        BatchScope.log(this, "IUserAccountGetConnectionType");
        return networkInfo.getConnectionState().getCode();
        }

    /**
     * Provide the list of contacts to VCCB on request.
     */
    @Override
    public void IUserAccountGetContactList()
        {
        BatchScope.log(this, "IUserAccountGetContactList");
        // Set before the source is queried so that a source that loads later still triggers
        // onContactsLoaded to push the list.
        contactListRequested = true;
        AppServices.instance.track(AppServices.TrackCategory.VCCB, "IUserAccountGetContactList");
        // If the source is not ready, nothing is sent now; the list is delivered when
        // onContactsLoaded fires.
        ContactSource provider = ContactSync.getInstance().getSource(this, context);
        if (provider != null)
            {
            ArrayList ids = new ArrayList<>();
            ArrayList names = new ArrayList<>();
            // getContacts fills both lists in parallel and returns the count, which sizes the
            // arrays passed to SetContactList.
            int count = provider.getContacts(ids, names);
            String [] arrayIds = (String[])ids.toArray(new String[count]);
            String [] arrayNames = (String[])names.toArray(new String[count]);

            UserAccount.getInstance().SetContactList(arrayIds, arrayNames, count);
            AppServices.instance.track(AppServices.TrackCategory.VCCB, "SetContactList (Sync)");
            }
        }

    @Override
    public String IUserAccountGetDeviceIdentifier()
        {
        IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();

        // An empty string is returned when the configuration has no unique number.
        if (configuration.IConfigurationStorageGetUniqueNr(uniqueNr))
            {
            return uniqueNr.sNumber;
            }
        return "";
        }

    /**
     * Location requests are not supported here and report false.
     */
    @Override
    public boolean IUserAccountGetLocation(int iSystemReference, IUserAccount.LocationResult eResult)
        {
        return false;
        }

    @Override
    public String IUserAccountGetNativeCellularNetworkType()
        {
        BatchScope.log(this, "IUserAccountGetNativeCellularNetworkType");
        return networkInfo.getNativeCellularNetworkType();
        }

    @Override
    public void IUserAccountGetPushToken()
        {
        BatchScope.log(this, "IUserAccountGetPushToken");
        }

    @Override
    public int IUserAccountGetWxxProductNumber()
        {
        return UserAccount.getInstance().GetWxxProductNumber();
        }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int systemReference, String nr, int resultCode)
        {
        handleNarratorVerificationResult(systemReference, false, resultCode);
        }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int systemReference)
        {
        handleNarratorVerificationResult(systemReference, true, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess.getCode());
        }

    /**
     * Result of requesting a new verification code.
     */
    @Override
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
        {
        BatchScope.log(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
        AppServices.instance.track(AppServices.TrackCategory.VCCB, "IUserAccountNewVerificationCodeResult");
        // Type and success flag are stored before the event because setCreationState reads both
        // while building its broadcast.
        validationType = iVerificationType;
        newCodeRequestSucceeded = (iError == 0);

        onCreationEvent(CreationEvent.request_new_validate_code_result);
        }

    @Override
    public void IUserAccountNotificationConfirmation(String[] IDs)
        {
        }

    /**
     * The update carries no data; receivers re-read the phone number info themselves.
     */
    @Override
    public void IUserAccountPhoneNumberListUpdated()
        {
        BatchScope.begin();
        try
            {
            sendPhoneVerificationUpdateBroadcast();
            }

        finally
            {
            BatchScope.end();
            }
        }

    /**
     * Result of requesting a new list of providers.
     */
    @Override
    public void IUserAccountProviderListResult(
            int iSystemReference,
            int iCount,
            int[] aiPriority,
            int[] aiPosition,
            int[] aiProviderCount,
            String[] asViewableName)
        {
        BatchScope.log(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iCount);
        AppServices.instance.track(AppServices.TrackCategory.VCCB, "IUserAccountProviderListResult");
        // The lock is held for the whole rebuild and state change so readers do not see a
        // half-filled list.
        CLock.getInstance().myLock();
        providerList.clear();
        // A zero count clears the list, shows a connection-down alert and still marks the list as
        // Received, so getProviderEntries then returns an empty list.
        if (iCount > 0)
            {
            int applicationId = getApplicationId();

            VoipUserAccount.NamedEntry applicationEntry = new VoipUserAccount.NamedEntry();
            for (int i = 0; i < iCount; i++)
                {
                VoipUserAccount.NamedEntry entry = new VoipUserAccount.NamedEntry();

                entry.priority = aiPriority[i];
                entry.position = aiPosition[i];
                entry.count = aiProviderCount[i];
                entry.label = asViewableName[i];

                providerList.add(entry);
                // The entry whose priority equals getApplicationId() is remembered so it can be
                // put at the front after sorting.
                if (aiPriority[i] == applicationId)
                    {
                    applicationEntry = entry;
                    }
                }
            // Entries are sorted by their own ordering first; if no entry matched, remove fails on
            // the fresh placeholder and the sorted order is kept.
            Collections.sort(providerList);
            // the entry of this application is placed first
            if (providerList.remove(applicationEntry))
                {
                providerList.add(0, applicationEntry);
                }
            }
        else
            {
            showAlertDialog(context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle), context.getResources().getString(R.string.VCCBError_userAccountConnectionDown), new VoipUserAccount.AlertContent.AlertButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
            }
        setProviderListState(VoipUserAccount.ReceiveState.Received);
        CLock.getInstance().myUnlock();
        }

    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode)
        {
        BatchScope.log(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
        AppServices.instance.track(AppServices.TrackCategory.VCCB,  "IUserAccountRegistrationFailed");
        // The creation event is fired before the registration broadcast here, the opposite order
        // to the failure path of IUserAccountCreateAccountResult.
        onCreationEvent(CreationEvent.create_failed);
        setRegistrationFailure(iError);
        }

    @Override
    public void IUserAccountSIPProviderListResult(int iSystemReference, String[] sProviderList)
        {
        // A result is only accepted when it matches the pending request, after which a new request
        // may be started by getSipProviders.
        if (sipProvidersRequestId.intValue() == iSystemReference)
            {
            sipProvidersRequestId = null;
            sipProviders = sProviderList;
            Logger.debug("SIP", "[" + getClass().getName() + "] IUserAccountSIPProviderListResult > provider list: " + sipProviders + ")");
            notifySipProviderListChanged();
            }
        }

    @Override
    public void IUserAccountSendFeedbackError(int iSystemReference, int iReturnCode)
        {
        feedbackControl.onFeedbackError(iSystemReference, iReturnCode);
        }

    @Override
    public void IUserAccountSendFeedbackOk(int iSystemReference)
        {
        feedbackControl.onFeedbackOk(iSystemReference);
        }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int resultCode)
        {
        handleSmsVerificationResult(iSystemReference, false, sVerifiedPhonenumber, resultCode, null);
        }

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String sSmsPattern)
        {
        handleSmsVerificationResult(iSystemReference, true, "", VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess.getCode(), sSmsPattern);
        }

    /**
     * Notify the amount of credit remaining in the customers account.
     */
    @Override
    public void IUserAccountUserBalanceInformationString(float balance, String currency, String sUserBalanceInformationString)
        {
        BatchScope.log(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", sUserBalanceInformationString);
        AppServices.instance.track(AppServices.TrackCategory.VCCB, sUserBalanceInformationString);
        // Balances below 2.01 enable the balance item; e.g. 2.00 enables it and 5.00 disables it.
        setUserBalance(sUserBalanceInformationString, balance < 2.01);
        // The previous balance is null after log off or before the first update, so no
        // credit-increase toast is shown then.
        Float lastBalance = userBalance.weight;
        // Example: last weight 5.00 and new balance 15.00 gives a difference of 10.00, so the
        // toast is shown and the purchase is counted; 5.00 to 5.00 is not.
        if (lastBalance != null && balance - lastBalance >= 0.01)
            {
            showToast(context.getResources().getString(R.string.AppUserControl_Credit_Increased), Toast.LENGTH_LONG, Gravity.CENTER);
            // inAppBillingPurchase picks the app or web purchase label for both the tracked event
            // and the purchase event.
            if (inAppBillingPurchase)
                {
                MobileApplication app = MobileApplication.instance;
                if (app != null)
                    {
                    app.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_BuyCredit), context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp), context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    String sCredit = application.getPurchaseLabel();
                    MobileApplication.instance.getAnalytics().logPurchaseEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits), context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp), sCredit);
                    }
                }
            else
                {
                MobileApplication app = MobileApplication.instance;
                if (app != null)
                    {
                    app.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_BuyCredit), context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb), context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    String sCredit = application.getPurchaseLabel();
                    MobileApplication.instance.getAnalytics().logPurchaseEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits), context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb), sCredit);
                    }
                }
            }
        // The new balance is stored only after the comparison, and the purchase flag is reset
        // after every balance update.
        userBalance.weight = balance;
        inAppBillingPurchase = false;
        }

    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState state, int iError, String sError) {
        BatchScope.log(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s (current=%s) iError=%d sError=%s", connectionType.toString(), state.toString(), userState.toString(), iError, sError);
        AppServices.instance.track(AppServices.TrackCategory.VCCB, String.format(Locale.US, "IUserAccountUserLogonResult for %s", connectionType.toString()));

        this.connectionType = connectionType;
        // A repeated report of the current state returns here; only the connection type is updated
        // and no broadcasts or tasks run.
        if (userState == state)
            {
            Logger.debug("UserControl", "[AppUserControl::IUserAccountUserLogonResult] - State is already set, state: " + state + ", connectionType: " + connectionType + ", nothing to do -> return!!");
            return;
            }

        // This error code gets an extra toast on top of the normal state handling.
        if (iError == 3007)
            {
            showToast("Invalid proxy details", Toast.LENGTH_LONG, Gravity.CENTER);
            }
        String sErrorHeader = SipErrors.getErrorHeader(SipErrors.fromCode(iError), context);
        // The state is updated before the SIP state machine runs, because vccbUserStateChanged
        // reads getUserState.
        setCurrentUserState(state, iError, SipErrors.getErrorText(SipErrors.fromCode(iError), context), sErrorHeader);

        if (applicationType == IConfigurationStorage.ApplicationType.SipGo)
            {
            sipLogin.vccbUserStateChanged();
            }

        Logger.debug("DF", String.format(Locale.US, "LogonResult = %s", state.toString()));

        // Push messages are fetched on Connected unless a call is active; task errors are logged
        // and do not stop the logon handling.
        if (state == IUserAccount.UserState.Connected) {
            try
                {
                if (!BaseActivity.isCallActive())
                    new PushTask(application).execute();

                else Logger.debug("APPUSERCONTROL", "CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
                }

            catch (Exception e)
                {
                Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] PushMessages Task error: " + e.getMessage());
                }
            }

        if (state == IUserAccount.UserState.LoggedOn)
            {
            // Starting this request cancels any pending verification or validation request, so
            // logging on replaces whatever verification was running.
            requestAllowedAnonymousCallerId();
            Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting Fingerprint Task");
            try
                {
                new FingerprintTask(application).execute();
                }

            catch (Exception e)
                {
                Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Fingerprint Task error: " + e.getMessage());
                }

            Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] (LoggedOn) Check for postponed DynamicTest Run.");
            // A second PushTask is started on LoggedOn, created with the application instance
            // rather than the field.
            new PushTask(MobileApplication.instance).execute();
            }
        }

    /**
     * The three deprecated verification callbacks are only tracked and do not change any request.
     */
    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int iSystemReference, int resultCode, String sCheckCode)
        {
        AppServices.instance.track(AppServices.TrackCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sCheckCode));
        }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iSystemReference, String sVerifiedPhonenumber, boolean result, int resultCode, String sCheckCode)
        {
        AppServices.instance.track(AppServices.TrackCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", result, resultCode, sCheckCode));
        }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iSystemReference, String sType, int resultCode, String sErrorMessage)
        {
        AppServices.instance.track(AppServices.TrackCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", resultCode, sErrorMessage));
        }

    /**
     * Result of a validation code.
     */
    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType iConnectionType, boolean bAccountActivated, int iError, int iErrorCode)
        {
        BatchScope.log(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", iConnectionType.toString(), bAccountActivated ? "true" : "false", iError, iErrorCode);
        AppServices.instance.track(AppServices.TrackCategory.VCCB, "IUserAccountValidateVerificationCodeResult");
        // Maps the activation flag onto the creation state machine; the result only has an effect
        // while creationState is Validating.
        if (bAccountActivated)
            {
            onCreationEvent(CreationEvent.validation_ok);
            }
        else
            {
            onCreationEvent(CreationEvent.validation_wrong);
            }
        }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int failedVerificationId, int resultcode)
        {
        handleValidationResult(failedVerificationId, false, resultcode);
        }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int verifiedVerificationId)
        {
        handleValidationResult(verifiedVerificationId, true, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess.getCode());
        }

    @Override
    public void IUserAccountVoipClientContact(String sNumber, String sInformation, String sStatus, String sTitle, int iPresense, String[] asGroup, int[] aiPresense)
        {
        contacts.onVoipClientContact(sNumber, sInformation, sStatus, sTitle, iPresense, asGroup, aiPresense);
        }

    @Override
    public void IUserAlertAlert(String sMessage)
        {
        BatchScope.log(this, "IUserAlertAlert - %s", sMessage);
        }

    @Override
    public void IUserAlertStatus(String sStatus)
        {
        BatchScope.log(this, "IUserAlertAlert - %s", sStatus);
        }

    /**
     * Called by VCCB when a verification code must be validated.
     */
    @Override
    public void IValidateVerificationCode(int iVerificationType)
        {
        // The verification type is stored before the event so the Asking_Validate_Code broadcast
        // includes it.
        BatchScope.log(this, "IValidateVerificationCode");
        AppServices.instance.track(AppServices.TrackCategory.VCCB, "IValidateVerificationCode");
        validationType = iVerificationType;
        onCreationEvent(CreationEvent.ask_validation);
        }

    public VoipUserAccount.RequestHandler getFeedbackControl() {
        return feedbackControl;
        }

    public VoipUserAccount.PhoneVerification getValidateRequest() {
        return validateRequest;
        }

    /**
     * Passes a received SMS text to the running SMS verification request.
     */
    public void onSmsTextReceived(String smsText) {
        // Text is forwarded only when the current request is an SMS verification; otherwise it is
        // discarded.
        CLock.getInstance().myLock();
        try {
            if (lastVerificationRequest != null && lastVerificationRequest instanceof SmsVerificationRequest) {
                ((SmsVerificationRequest) lastVerificationRequest).handleSmsText(smsText);
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Display a message to the end-user via a Toast.
     */
    @Override
    public void showToast(String s, int iDuration, int iGravity) {
        // Same delivery as showPopupToast but without a title extra.
        Logger.info("CONTROL", "PopupToast - sText=\"" + s + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

        Intent popUp = new Intent("finarea.MobileApplication.Value.POPUP_TOAST");
        popUp.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_TEXT", s);
        popUp.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        popUp.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);
        // use the current activity, else the last one
        BaseActivity verifiedCurrentActivity = BaseActivity.currentActivity;
        if (verifiedCurrentActivity == null) verifiedCurrentActivity = BaseActivity.lastActivity;
        final BaseActivity current = verifiedCurrentActivity;
        if (current != null)
            current.runOnUiThread(new Runnable()
            {
            @Override
            public void run()
                {
                if (!current.isFinishing())
                    {
                    current.showPopupToast(popUp);
                    }
                }
            });
        }

    /**
     * Returns the request even after it finished, until a new request or a cancel replaces it.
     */
    public VoipUserAccount.PhoneVerification getLastVerificationRequest() {
        return lastVerificationRequest;
        }

    /**
     * Start retrieving the mobile top up url.
     *
     * @return the request reference or -1 if the request could not be initiated
     */
    public int requestTopUpUrl(VoipUserAccount.StatusListener callback, String sCallbackUrl)
        {
        CLock.getInstance().myLock();
        BatchScope.begin();
        try
            {
            int[] iReference = new int[1];
            // A null callback URL fails before the library is called; in both failure cases -1 is
            // returned and no callback is registered.
            if (sCallbackUrl == null || UserAccount.getInstance().GetMobileTopUpUrl(sCallbackUrl, iReference) != 0)
                {
                return -1;
                }
            // The listener is stored under the library's reference and fires later from
            // IUserAccountGetAutoLoginUrlResult.
            topUpCallbacks.put(iReference[0], callback);
            return iReference[0];
            }

        finally
            {
            BatchScope.end();
            CLock.getInstance().myUnlock();
            }
        }

    /**
     * Start retrieving the auto login url.
     *
     * @return the request reference or -1 if the request could not be initiated
     */
    public int requestAutoLoginUrl(VoipUserAccount.StatusListener callback)
        {
        CLock.getInstance().myLock();
        BatchScope.begin();
        try
            {
            int[] iReference = new int[1];
            if (UserAccount.getInstance().GetAutoLoginUrl(iReference) != 0)
                {
                return -1;
                }
            autoLoginCallbacks.put(iReference[0], callback);
            return iReference[0];
            }

        finally
            {
            BatchScope.end();
            CLock.getInstance().myUnlock();
            }
        }

    /**
     * Request the list with provider information.
     *
     * @return the result of the request; zero when a request was sent or no request was needed
     */
    public int requestProviderList() {
        // Idle and Received both start a new request and move to Receiving on success; while
        // already Receiving, 0 is returned without sending anything.
        int iResult;

        CLock.getInstance().myLock();

        switch (providerListState)
            {
            case Idle:
                {
                iResult = UserAccount.getInstance().GetProviderList(providerListRequestId);
                if (iResult == 0)
                    {
                    setProviderListState(VoipUserAccount.ReceiveState.Receiving);
                    }
                break;
                }
            case Received:
                {
                iResult = UserAccount.getInstance().GetProviderList(providerListRequestId);
                if (iResult == 0)
                    {
                    setProviderListState(VoipUserAccount.ReceiveState.Receiving);
                    }
                break;
                }
            default:
                {
                iResult = 0;
                break;
                }
            }
        CLock.getInstance().myUnlock();
        return iResult;
        }

    /**
     * Get the registration result (was there an error?)
     * @return the result object
     */
    public IUserAccount.RegistrationResult getRegistrationResult() {
        // The pair is copied under the same lock used by sendRegistrationBroadcast.
        IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();

        synchronized (this)
            {
            result.mCreating =   registrationCreating;
            result.mSuccess =       registrationSuccess;
            return result;
            }
        }

    /**
     * Retrieve the last list of SIP providers; requests a new one when none is pending.
     * @return the sip provider list
     */
    public String[] getSipProviders() {
        // The returned list is the last one received, possibly null on the first call; a new
        // request is only started when none is pending, and its result arrives asynchronously.
        BatchScope.log(this, "AppUserControl::GetSIPProviders() entry");
        try
            {
            CLock.getInstance().myLock();
            if (sipProvidersRequestId == null)
                {
                int[] iRequestId = new int[1];
                if (UserAccount.getInstance().GetSIPProviderList(iRequestId) == 0)
                    {
                    sipProvidersRequestId = iRequestId[0];
                    }
                }
            }
        finally
            {
            CLock.getInstance().myUnlock();
            }
        BatchScope.log(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s", (sipProviders == null ? "null" : Integer.toString(sipProviders.length)));
        return sipProviders;
        }

    /**
     * Query for a given {@link VoipUserAccount.AccountAction} if it is allowed to perform or not.
     */
    public boolean checkPermission(VoipUserAccount.AccountAction action, VoipUserAccount.AlertItem alertItem) {
        return permissionControl.checkPermissionMessage(action, alertItem);
        }

    /**
     * Uses the default open-website text as the toast message.
     */
    public void showDefaultWebsiteMessage()
        {
        showWebsiteMessage(context.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage));
        }

    /**
     * Starts an auto login URL request unless one is pending; if the start fails the provider
     * website opens immediately. The message toast is shown in both cases, while a pending request
     * only yields a please-wait toast.
     */
    public void showWebsiteMessage(String sMessage)
        {
        CLock.getInstance().myLock();
        BatchScope.begin();
        try
            {
            if (autoLoginUrlRequest == null)
                {
                autoLoginUrlRequest = new int[1];
                if (UserAccount.getInstance().GetAutoLoginUrl(autoLoginUrlRequest) != 0)
                    {
                    autoLoginUrlRequest = null;
                    openUrl(getProviderUrl());
                    }
                showToast(sMessage, Toast.LENGTH_SHORT, Gravity.CENTER);
                }
            else
                {
                showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor), Toast.LENGTH_SHORT, Gravity.CENTER);
                }
            }

        finally
            {
            BatchScope.end();
            CLock.getInstance().myUnlock();
            }
        }

    /**
     * Goes through the SIP state machine instead of storing the account directly, so the login
     * follows its state rules.
     */
    public void sendSipLogin(String sUsernameArg, String sPasswordArg, String sProviderArg, String sServerArg, String sProxyArg, int portNumberArg)
        {
        sipLogin.sipUserLogin(sUsernameArg, sPasswordArg, sProviderArg, sServerArg, sProxyArg, portNumberArg);
        }

    /**
     * Set the 'clip' and 'is enabled' value for the signed-in account
     * @return an error code
     */
    public int setCallerId(String callerId, boolean enabled) {
        return UserAccount.getInstance().SetCli(callerId, enabled);
    }

    /**
     * (Re)sets useraccount details
     *
     * @return true when the account was stored
     */
    public boolean setSipUserAccount(String sUsernameArg, String sPasswordArg, String sProviderArg, String sProxyArg, int iProxyPort, String sServerArg, int portNumberArg) {
        AppServices.instance.track(AppServices.TrackCategory.User, "New account: " + sUsernameArg);
        BatchScope.log(this, "SetChangedUserAccount - sUsername=%s, sPassword=%s, SIPProvider=%s", sUsernameArg, "*****", sProviderArg);

        CLock.getInstance().myLock();
        int result = UserAccount.getInstance().SetSIPUserAccount(sUsernameArg, sPasswordArg, sProviderArg == null ? "": sProviderArg, sProxyArg == null?"":sProxyArg, iProxyPort, sServerArg == null?"":sServerArg, portNumberArg);
        CLock.getInstance().myUnlock();

        if (result == 0)
            {
            permissionControl.allowPermissionCheck();
            return true;
            }
        return false;
        }

    /**
     * Applies a new user state: tracking and analytics, permission override update, creation
     * cancel on disconnect, limited connectivity retries, then the state fields and broadcasts. A
     * report equal to the current state only sets previousUserState to it and returns.
     */
    public void setCurrentUserState(IUserAccount.UserState currentState, int iErrorCode, String sErrorReason, String sErrorHeader) {
        Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] User is " + currentState);

        AppServices.instance.track(AppServices.TrackCategory.User, "User state: " + currentState.toString());

        if (userState == currentState)
            {
            Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] UserState is already set to: " + currentState);

            previousUserState = userState;
            return;
            }

        switch (currentState)
            {
            case LoggedOnFailed:
                {
                if (sErrorHeader != null && !sErrorHeader.contains("(133)"))
                    {
                    sErrorHeader.contains("(113)");
                    }
                break;
                }
            case Disconnected:
                {
                if (networkInfo.getConnectionState() == NetworkState.connectionTypeNoInternet)
                    {
                    SipErrors.connectionLostError.getCode();
                    }
                break;
                }
            case NoInternet:
                {
                networkInfo.getConnectionState();
                break;
                }
            default:
                {
                Logger.debug("MobileVoip", "Should we start dycolo test? -> eCurrentUserState: " + currentState);
                break;
                }
            }

        // Only the three failure states record the error header and reason.
        if (currentState ==  IUserAccount.UserState.LoggedOnFailed || currentState ==  IUserAccount.UserState.Disconnected || currentState ==  IUserAccount.UserState.NoInternet)
            AppServices.instance.track(AppServices.TrackCategory.User, "Error: " + sErrorHeader + " - " + sErrorReason);

        trackUserState(currentState);

        // Runs before userState changes, but onUserStateChanged only uses its argument.
        permissionControl.onUserStateChanged(currentState);

        // Resets account creation to Idle when the connection drops in the Creating,
        // Asking_Validate_Code or Validating steps.
        if (currentState == IUserAccount.UserState.Disconnected) onCreationEvent(CreationEvent.disconnected);

        // The connectivity check is restarted for at most three NoInternet transitions; the count
        // goes back to 0 on LoggedOn. Example: with 3 already counted, a fourth NoInternet
        // restarts nothing.
        if (currentState == IUserAccount.UserState.NoInternet && noInternetRetries < 3L)
            {
            networkInfo.restartConnectivityCheck();
            noInternetRetries++;
            }

        // The user name is read before the state changes and passed to the error reporter only on
        // LoggedOn.
        String sUserName = getUserName();

        if (sUserName != null && currentState == IUserAccount.UserState.LoggedOn)
            {
            ErrorReporter.setUserName(sUserName);

            BaseActivity current = BaseActivity.currentActivity;
            if (current != null) current.onUserLoggedOn();
            }

        // The previous state must be saved before userState is overwritten, as both go into the
        // broadcasts.
        previousUserState = userState;
        userState = currentState;
        Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] >>>>>>>>>>>>>>>>>>>> Current User state: " + userState + " , previous: " + previousUserState + " <<<<<<<<<<<<");

        // While the application exits, no broadcasts, session updates or notifications are sent,
        // and the retry counter is not reset.
        if (!MobileApplication.instance.isExiting())
            {
            Intent stateIntent = new Intent("finarea.MobileVoip.BroadCastId.CURRENT_USER_STATE");
            stateIntent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_STATE", currentState.getId());
            stateIntent.putExtra("finarea.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
            stateIntent.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR_STRING", sErrorReason);
            stateIntent.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorHeader);
            context.sendBroadcast(stateIntent);

            if (userState != previousUserState)
                {
                Intent changedIntent = new Intent("finarea.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
                changedIntent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_STATE", currentState.getId());
                changedIntent.putExtra("finarea.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
                context.sendBroadcast(changedIntent);
                }
            else
                {
                Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] >>> BROADCASTID_CURRENT_USER_STATE_CHANGED -> SKIPPED State is not changed (" + currentState + ") !!<<<");
                }

            if (currentState == IUserAccount.UserState.LoggedOn)
                {
                noInternetRetries = 0L;
                Logger.debug("mv", "User was logged on");
                sessionControl.setLoggedOff(false);
                }
            else if (currentState == IUserAccount.UserState.LoggedOff || currentState == IUserAccount.UserState.Disconnected)
                {
                // On LoggedOff or Disconnected the balance weight is cleared first so the next
                // balance report does not count as a credit increase.
                userBalance.weight = null;
                sessionControl.setLoggedOff(true);
                sessionControl.reset();
                setUserBalance("", false);
                contacts.clear();
                }

            IUserAccount.UserState previous = previousUserState;
            // The user is notified when the change enters or leaves LoggedOn, or when the previous
            // state was Unknown, i.e. the first report.
            if (previous == IUserAccount.UserState.LoggedOn || userState == IUserAccount.UserState.LoggedOn || previous == IUserAccount.UserState.Unknown)
                {
                UserStateNotifier.notifyUserState(MainActivity.instance, userState, previous);
                }
            }
        }

    /**
     * SIP login state machine: user actions (sipUserLogin, sipUserLogoff) and library state
     * reports (vccbUserStateChanged) become SipLoginEvents, which processLoginEvent hands to the
     * handler for the current state. A user event arriving in a busy state is kept in pendingEvent
     * and replayed after the next final transition, and each event ends with a UI state
     * recalculation.
     */
    public static class SipLoginStateMachine
        {
        /**
         * Read by the login screens through broadcasts; calculateNewUiState and the event handlers
         * keep it in step with state.
         */
        SipUiDrawState uiState = new SipUiDrawState();
        private SipLoginState state = SipLoginState.loggedOff;
        /**
         * Credentials from the last sipUserLogin call, read when a userLogon event is handled.
         */
        private SipCredentials pendingCredentials = null;
        /**
         * At most one deferred user event; a later one replaces it.
         */
        private SipLoginEventHolder pendingEvent = null;
        private Context context;
        private AppUserControl appControl;

        SipLoginStateMachine(Context context, AppUserControl createdAppControl)
        {
            this.context = context;
            appControl = createdAppControl;
        }

        private void sipUserLogin(String sUsernameArg, String sPasswordArg, String sProviderArg, String sServerArg, String sProxyArg, int portNumberArg)
            {
            AppServices.instance.track(AppServices.TrackCategory.User, "New account: " + sUsernameArg);
            BatchScope.log("SIPUserLogin - username=%s, password=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d", sUsernameArg, "*****", sProviderArg, sServerArg, sProxyArg, portNumberArg);

            // Credentials are stored before the event so the loggedOff handler can read them.
            pendingCredentials = new SipCredentials(sUsernameArg, sPasswordArg, sProviderArg, sServerArg, sProxyArg, portNumberArg);
            processLoginEvent(SipLoginEvent.userLogon);
            }

        private void sipUserLogoff()
            {
            processLoginEvent(SipLoginEvent.userLogoff);
            }

        /**
         * Refreshes the draw state from the stored SIP account. A non-empty password is shown as
         * five spaces, which the userLogon handler treats as a marker for using the stored account
         * unchanged.
         */
        private void calculateNewUiState()
            {
            Logger.debug("UserControl", "[AppUserControl::calculateNewUIState] mState: " + state + ", mUIDrawState: " + uiState);
            IUserAccount.UserAccountInfo userAccountInfo = new IUserAccount.UserAccountInfo();
            UserAccount.getInstance().GetSIPUserAccount(userAccountInfo);
            uiState.statusText = "";

            String username = userAccountInfo.sUserName == null ? "" : userAccountInfo.sUserName;
            // Example: a stored password "secret" is shown as "     ", an empty or null one as "".
            String maskedPassword = userAccountInfo.sPassword == null || userAccountInfo.sPassword.compareTo("") == 0 ? "" : "     ";
            String providerName = userAccountInfo.SIPProviderName == null ? "" : userAccountInfo.SIPProviderName;

            String registrarHost = userAccountInfo.RegistrarHost == null ? "" : userAccountInfo.RegistrarHost;

            String proxyHost = userAccountInfo.ProxyHost == null ? "" : userAccountInfo.ProxyHost;

            // a proxy equal to the registrar is not shown
            if (registrarHost.compareToIgnoreCase(proxyHost) == 0)
                {
                proxyHost = "";
                }

            // A proxy port of -1 is displayed as 5060.
            int proxyPort = userAccountInfo.ProxyPort == -1 ? 5060 : userAccountInfo.ProxyPort;
            // The four logged-off and transition states fill the login form; the two logged-on
            // states only pick the screen and, while busy, a status text.
            switch (state)
                {
                case loggingOn:
                    uiState.username = username;
                    uiState.maskedPassword = maskedPassword;
                    uiState.providerName = providerName;
                    uiState.registrarHost = registrarHost;
                    uiState.proxyHost = proxyHost;
                    uiState.proxyPort = proxyPort;
                    uiState.screen = SipScreen.LoginScreen;
                    uiState.statusText = appControl.getUserState().toUserFriendlyString();
                    break;
                case loggingOff:
                    uiState.username = username;
                    uiState.maskedPassword = maskedPassword;
                    uiState.providerName = providerName;
                    uiState.registrarHost = registrarHost;
                    uiState.proxyHost = proxyHost;
                    uiState.proxyPort = proxyPort;
                    uiState.screen = SipScreen.LoginScreen;
                    uiState.statusText = appControl.getUserState().toUserFriendlyString();
                    break;
                case loggedOffBusy:
                    uiState.username = username;
                    uiState.maskedPassword = maskedPassword;
                    uiState.providerName = providerName;
                    uiState.registrarHost = registrarHost;
                    uiState.proxyHost = proxyHost;
                    uiState.proxyPort = proxyPort;
                    uiState.screen = SipScreen.LoginScreen;
                    uiState.statusText = appControl.getUserState().toUserFriendlyString();
                    break;
                case loggedOff:
                    uiState.username = username;
                    uiState.maskedPassword = maskedPassword;
                    uiState.providerName = providerName;
                    uiState.registrarHost = registrarHost;
                    uiState.proxyHost = proxyHost;
                    uiState.proxyPort = proxyPort;
                    uiState.screen = SipScreen.LoginScreen;
                    break;
                case loggedOnBusy:
                    uiState.screen = SipScreen.NotifyingInFullApp;
                    uiState.statusText = appControl.getUserState().toUserFriendlyString();
                    break;
                case loggedOn:
                    uiState.screen = SipScreen.FullApp;
                    break;
                default:
                    break;
            }

            // The broadcast carries no data; receivers read the draw state.
            Intent intent = new Intent("finarea.MobileVoip.BroadCastId.UI_STATE");
            context.sendBroadcast(intent);
            }

        /**
         * The same handler is used for loggedOff: library reports move the state, userLogon starts
         * a login and userLogoff logs off again; busy is cleared first and set again by branches
         * that should show progress.
         */
        void handleLoggedOffEvent(SipLoginEvent event)
            {
            uiState.busy = false;

            switch (event)
                {
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.busy = true;
                    uiState.errorText = "The given username or password was incorrect";
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOffBusy);
                    break;
                case userLogon:
                    // a masked password means the stored account is used as it is
                    if (pendingCredentials.password.compareTo("     ") == 0)
                        {
                        // The state is set to loggingOn before the library call, so a failing call
                        // can move it straight back to loggedOff with an error text.
                        setLoginState(SipLoginState.loggingOn);
                        // StartLogin reuses the stored account for this user name instead of
                        // replacing its credentials.
                        if (UserAccount.getInstance().StartLogin(pendingCredentials.username) != 0)
                            {
                            uiState.busy = true;
                            setLoginState(SipLoginState.loggedOff);
                            uiState.errorText = "Invalid account settings";
                            }
                        }
                    else
                        {
                        setLoginState(SipLoginState.loggingOn);
                        String server = pendingCredentials.server == null ? "" : pendingCredentials.server;
                        // An empty proxy falls back to the server; the single port is used both as
                        // proxy port and server port.
                        String proxy = (pendingCredentials.proxy == null || pendingCredentials.proxy.contentEquals("")) ? server : pendingCredentials.proxy;

                        if (UserAccount.getInstance().SetSIPUserAccount(pendingCredentials.username == null ? "" : pendingCredentials.username, pendingCredentials.password == null ? "" : pendingCredentials.password, pendingCredentials.providerName == null ? "" : pendingCredentials.providerName, proxy, pendingCredentials.port, server, pendingCredentials.port) != 0)
                            {
                            uiState.busy = true;
                            setLoginState(SipLoginState.loggedOff);
                            uiState.errorText = "Invalid account settings";
                            }
                        }
                    break;
                // Logging off while already logged off still asks the library to log off and stays
                // in loggedOff.
                case userLogoff:
                    uiState.busy = true;
                    UserAccount.getInstance().LogOff();
                    setLoginState(SipLoginState.loggedOff);
                    break;
                default:
                    break;
                }
            }

        /**
         * While a logoff is still settling, a userLogon is deferred; after a final report the
         * state is set first and then the deferred event is replayed, so it is handled in the new
         * state. userLogoff is ignored here.
         */
        void handleLoggedOffBusyEvent(SipLoginEvent event)
            {
            uiState.busy = false;

            switch (event)
                {
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    if (pendingEvent != null)
                        {
                        processLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                        }
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    if (pendingEvent != null)
                        {
                        processLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                        }
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    if (pendingEvent != null)
                        {
                        processLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                        }
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    if (pendingEvent != null)
                        {
                        processLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                        }
                    break;
                // Intermediate reports keep the state at loggedOffBusy.
                case vccbNonFinalStateTransition:
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOffBusy);
                    break;
                case userLogon:
                    pendingEvent = new SipLoginEventHolder(event);
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOffBusy);
                    break;
                default:
                    break;
                }
            }

        /**
         * From loggedOn, a userLogoff moves to loggingOff before the library call; userLogon is
         * ignored.
         */
        void handleLoggedOnEvent(SipLoginEvent event)
            {
            uiState.busy = false;

            switch (event)
                {
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.finished = true;
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.finished = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.finished = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    setLoginState(SipLoginState.loggedOnBusy);
                    break;
                case userLogoff:
                    setLoginState(SipLoginState.loggingOff);
                    UserAccount.getInstance().LogOff();
                    break;
                default:
                    break;
                }
            }

        /**
         * While the session is in an intermediate state after login, a userLogoff is deferred and
         * replayed after the next final report.
         */
        void handleLoggedOnBusyEvent(SipLoginEvent event)
            {
            uiState.busy = false;

            switch (event)
                {
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    if (pendingEvent != null)
                        {
                        processLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                        }
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.finished = true;
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    if (pendingEvent != null)
                        {
                        processLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                        }
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.finished = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    if (pendingEvent != null)
                        {
                        processLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                        }
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.finished = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    if (pendingEvent != null)
                        {
                        processLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                        }
                    break;
                case vccbNonFinalStateTransition:
                    setLoginState(SipLoginState.loggedOnBusy);
                    break;
                case userLogoff:
                    pendingEvent = new SipLoginEventHolder(event);
                    setLoginState(SipLoginState.loggedOnBusy);
                    break;
                default:
                    break;
                }
            }

        /**
         * While logging off, user events are ignored and only library reports move the state.
         */
        void handleLoggingOffEvent(SipLoginEvent event)
            {
            uiState.busy = false;

            switch (event)
                {
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.finished = true;
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.finished = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.finished = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    uiState.finished = true;
                    setLoginState(SipLoginState.loggingOff);
                    break;
                default:
                    break;
                }
            }

        /**
         * While logging on, only library reports are handled; another userLogon or userLogoff is
         * ignored.
         */
        void handleLoggingOnEvent(SipLoginEvent event) {
            uiState.busy = false;

            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.finished = true;
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.finished = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.finished = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.busy = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    setLoginState(SipLoginState.loggingOn);
                    break;
                default:
                    break;
            }
        }

        /**
         * Logs every call but broadcasts only when the state actually changes.
         */
        void setLoginState(SipLoginState newState)
            {
            BatchScope.log(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}", state.toString(), newState.toString());

            if (state != newState)
                {
                state = newState;

                Intent intent = new Intent("finarea.MobileVoip.BroadCastId.UI_STATE");
                context.sendBroadcast(intent);
                }
            }

        void processLoginEvent(SipLoginEvent event)
            {
            BatchScope.log(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", event.toString(), state.toString());

            switch (state)
                {
                case loggingOn:
                    handleLoggingOnEvent(event);
                    break;
                case loggedOn:
                    handleLoggedOnEvent(event);
                    break;
                case loggedOnBusy:
                    handleLoggedOnBusyEvent(event);
                    break;
                case loggingOff:
                    handleLoggingOffEvent(event);
                    break;
                case loggedOffBusy:
                    handleLoggedOffBusyEvent(event);
                    break;
                case loggedOff:
                    handleLoggedOffEvent(event);
                    break;
                default:
                    break;
                }

            // Runs after every event, including replayed ones, so the draw state matches the
            // latest state.
            calculateNewUiState();
            }

        void vccbUserStateChanged()
            {
            BatchScope.log(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", appControl.getUserState().toString());

            // Intermediate library states, including Disconnected, are reported as non-final;
            // states not listed send no event.
            switch (appControl.getUserState())
                {
                case LoggedOnFailed:
                    processLoginEvent(SipLoginEvent.vccbFinalStateTransitionLogonFailed);
                    break;
                case Disconnected:
                case LoggingOn:
                case StartCalibrating:
                case ReadyCalibrating:
                case LogonRequest:
                case Connecting:
                    processLoginEvent(SipLoginEvent.vccbNonFinalStateTransition);
                    break;
                case NoInternet:
                    processLoginEvent(SipLoginEvent.vccbFinalStateTransitionNoInternet);
                    break;
                case LoggedOff:
                    processLoginEvent(SipLoginEvent.vccbFinalStateTransitionLoggedOff);
                    break;
                case LoggedOn:
                    processLoginEvent(SipLoginEvent.vccbFinalStateTransitionLoggedOn);
                    break;
            default:
                break;
                }
            }

        private class SipUiDrawState
            {
            /**
             * Defaults describe an idle login screen with the SIP port 5060.
             */
            public boolean    finished = true;
            public SipScreen  screen = SipScreen.LoginScreen;
            public String     statusText = "";
            public String     errorText = "";
            public boolean    busy = true;
            public String     username = "";
            public String     maskedPassword = "";
            public String     providerName = "";
            public String     registrarHost = "";
            public String     proxyHost = "";
            public int        proxyPort = 5060;
            }

        /**
         * Six states: settled off/on, their busy variants while the library is in an intermediate
         * state, and the two transitions started by the user.
         */
        private enum SipLoginState
        {
            loggedOff,
            loggedOffBusy,
            loggingOn,
            loggedOn,
            loggedOnBusy,
            loggingOff
        }

        /**
         * Plain holder of the values passed to sipUserLogin; any field may be null and is
         * defaulted when used.
         */
        private class SipCredentials
            {
            public String username;
            public String password;
            public String providerName;
            public String server;
            public String proxy;
            public int port;

            SipCredentials(String usernameArg, String passwordArg, String providerNameArg, String serverArg, String proxyArg, int portArg)
            {
                this.username = usernameArg;
                this.password = passwordArg;
                this.providerName = providerNameArg;
                this.server = serverArg;
                this.proxy = proxyArg;
                this.port = portArg;
            }
        }

        /**
         * Wraps the deferred event so pendingEvent can be null when nothing is pending.
         */
        class SipLoginEventHolder
            {
            private SipLoginEvent event;

            SipLoginEventHolder(SipLoginEvent event)
                {
                this.event = event;
                }

            SipLoginEvent getEvent()
                {
                return event;
                }
            }

        /**
         * The vccb* events come from library user state reports, the last two from user actions.
         */
        public enum SipLoginEvent
        {
            vccbFinalStateTransitionLoggedOn,
            vccbFinalStateTransitionLoggedOff,
            vccbFinalStateTransitionLogonFailed,
            vccbFinalStateTransitionNoInternet,
            vccbNonFinalStateTransition,
            userLogon,
            userLogoff
        }
        }

    /**
     * Events accepted by onCreationEvent; which of them have an effect depends on creationState.
     */
    enum CreationEvent
        {
        disconnected,
        create_requested,
        create_failed,
        ask_validation,
        validation_requested,
        validation_ok,
        validation_wrong,
        validation_cancelled,
        request_new_validate_code,
        request_new_validate_code_result
        }

    /**
     * Menu entries are the VoIP-in number followed by the verified numbers of any type.
     */
    @Override
    public ArrayList FillMenuItems()
        {
        return getVerifiedPhoneNumbers(true, true, null);
        }

    /**
     * Must run before the controller is used, because it wires the collaborating controls and
     * reads the application type once from the configuration.
     */
    public void setControls(SessionControl session, ConfigurationProxy configuration, NetworkInfo networkInfo, SettingsControl createdSettings, VoipContacts voipContacts, ClientControl createdClientControl) {
        sessionControl = session;
        this.configuration = configuration;
        this.networkInfo = networkInfo;
        this.contacts = voipContacts;
        clientControl = createdClientControl;

        IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
        this.configuration.IConfigurationStorageGetApplicationInfo(info);
        applicationType = info.eApplicationType;
    }

    /**
     * Display a message to the end-user via an Alert.
     */
    @Override
    public void showAlertDialog(String title, String message, VoipUserAccount.AlertContent.AlertButton positiveButton, VoipUserAccount.AlertContent.AlertButton negativeButton) {
        // Pre-increment gives the first alert id 0, matching the -1 start value.
        int id = ++alertId;
        // Only the newest alert is kept; an older id passed to getAlert then yields null.
        lastAlert = new VoipUserAccount.AlertContent(title, message, positiveButton, negativeButton);

        Logger.debug("APPUSERCTRL", "[ShowAlertDialog] title: " + title.replace("%", "%%") + ", message: " + message.replace("%", "%%"));

        // The broadcast carries only the id; the receiver fetches the content with getAlert.
        Intent intent = new Intent("finarea.MobileApplication.Value.ALERTDIALOG");
        intent.putExtra("finarea.MobileApplication.Value.ALERTDIALOG_ID", id);
        context.sendBroadcast(intent);
        }

    public int setPhoneNumbers(UserAccount.PhoneInfo[] phoneInfos) {
        return setPhoneNumbersInternal(phoneInfos, false);
    }

    /**
     * Failed call log queries are ignored.
     */
    @Override
    public void onCallLogFailed(CallLog.Status status, int code) {
    }

    /**
     * Converts the phone infos into parallel type-id and number arrays. With verifyReset true
     * nothing is sent to the library and the no-error code is returned.
     */
    public int setPhoneNumbersInternal(UserAccount.PhoneInfo[] phoneInfos, boolean verifyReset) {
        int[] types = new int[phoneInfos.length];
        String[] phoneNrs = new String[phoneInfos.length];
        int index = 0;

        for (UserAccount.PhoneInfo itr : phoneInfos) {
            types[index] = itr.phoneNrType.getId();
            phoneNrs[index] = itr.phoneNr;
            ++index;
        }

        return !verifyReset ? UserAccount.getInstance().SetPhoneNrInfo(phoneInfos.length, types, phoneNrs) : SipErrors.eNoError.getCode();
    }

    public void signOut() {
        BatchScope.log(this, "SignOut");
        AppServices.instance.track(AppServices.TrackCategory.VCCB, "SignOut requested");
        // Nothing happens when logging out is not permitted; canPerform then shows the denial
        // dialog.
        if (canPerform(VoipUserAccount.AccountAction.LogOut)) {
            // The override is set before logging off, so every permission check asks to log in
            // even before the library reports the new state.
            permissionControl.denyPermissionCheck();

            // SipGo goes through the SIP state machine; other application types ask the library
            // directly.
            switch (applicationType) {
                case SipGo:
                    logOffSip();
                    break;
                default:
                    UserAccount.getInstance().LogOff();
                    break;
            }
        }
    }

    /**
     * Delivers the result only if the pending request has this reference and is an auto
     * verification; otherwise it is dropped.
     */
    public void handleAutoVerificationResult(int reference, boolean success, int resultCode, String autoVerifyNumber) {
        if (lastVerificationRequest != null &&
                lastVerificationRequest.getRequestId().intValue() == reference &&
                lastVerificationRequest instanceof AutoVerificationRequest)
            {
            ((AutoVerificationRequest)lastVerificationRequest).onResult(success, VoipUserAccount.PhoneVerification.VerificationResultCode.fromCode(resultCode), autoVerifyNumber);
            }
        }

    /**
     * Passes the registration outcome and key material on to the library; the connection id and
     * uid are not used.
     */
    @Override
    public void onRegistrationResult(int iConnectionId, int iResult, byte[] pubKey, int organizationId, String uid) {
        UserAccount.getInstance().RegistrationResult(iResult, pubKey, organizationId);
    }

    public void logOffSip() {
        sipLogin.sipUserLogoff();
    }

    /**
     * Same matching rule for call-end verification results; the verified number is forwarded too.
     */
    public void handleCallEndVerificationResult(int reference, boolean success, int resultCode, String verifiedNumber) {
        if (lastVerificationRequest != null &&
                lastVerificationRequest.getRequestId().intValue() == reference &&
                lastVerificationRequest instanceof CallEndAutoVerificationRequest) {
                ((CallEndAutoVerificationRequest) lastVerificationRequest).onResult(success, VoipUserAccount.PhoneVerification.VerificationResultCode.fromCode(resultCode), verifiedNumber);
            }
        }

    public VoipUserAccount.PhoneVerification requestAutoVerification() {
        return newAutoVerificationRequest(verificationCallback);
        }

    /**
     * Same matching rule for cancel-auto-verification results.
     */
    public void handleCancelVerificationResult(int reference, boolean success, int resultCode) {
        if (lastVerificationRequest != null &&
                lastVerificationRequest.getRequestId().intValue() == reference &&
                lastVerificationRequest instanceof CancelAutoVerificationRequest) {
                ((CancelAutoVerificationRequest) lastVerificationRequest).onResult(success, VoipUserAccount.PhoneVerification.VerificationResultCode.fromCode(resultCode));
            }
        }

    public VoipUserAccount.PhoneVerification requestNarratorVerification(String phonenumber) {
        return newNarratorVerificationRequest(phonenumber, verificationCallback);
        }

    /**
     * A result with no matching request is still logged.
     */
    public void handleAnonymousCallerIdResult(int reference, boolean anonymousCallerIdAllowed) {
        if (lastVerificationRequest != null &&
                lastVerificationRequest.getRequestId().intValue() == reference &&
                lastVerificationRequest instanceof AllowedAnonymousCallerIdRequest)
            {
            ((AllowedAnonymousCallerIdRequest)lastVerificationRequest).onResult(anonymousCallerIdAllowed);
            }
        Logger.debug("APPUSERCTRL", "[userAccountGetAllowedAnonymousCallerId] -> bAnonymousCallerIdAllowed: " + anonymousCallerIdAllowed + ", ref: " + reference);
        }

    @Override
    public VoipUserAccount.PhoneVerification requestCallEndVerification(String phoneNr) {
        return newCallEndVerificationRequest(phoneNr, verificationCallback);
        }

    /**
     * The SMS verification request is started only after the Play services SMS retriever has
     * started; if it fails to start, the failure is logged and no request is made.
     */
    public void startSmsRetriever(final String number) {
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.debug("CLI", "Successfully started retriever");
                requestSmsVerification(number);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logger.error("CLI", "Failed to start retriever");
            }
        });
    }

    /**
     * Same matching rule for allowed verification types results.
     */
    public void handleAllowedVerificationTypes(int reference, int iAllowedTypesCount, VerificationType[] eAllowedTypes) {
        if (lastVerificationRequest != null &&
                lastVerificationRequest.getRequestId().intValue() == reference &&
                lastVerificationRequest instanceof AllowedVerificationTypesRequest) {
                ((AllowedVerificationTypesRequest) lastVerificationRequest).onResult(iAllowedTypesCount, eAllowedTypes);
            }
        }

    /**
     * Cancels any previous purchase, marks the purchase as in-app and runs the initial check on
     * the new machine.
     */
    @Override
    public void startBuyCredit() {
        if (buyCredit != null) {
            buyCredit.cancelBilling();
        }
        inAppBillingPurchase = true;
        (buyCredit = new BuyCreditState()).checkInitialState();
    }

    /**
     * Only a zero result lifts the log-in override on permission checks; the result is returned
     * either way.
     */
    public int startSignIn(String sUserName) {
        BatchScope.log(this, "StartSignIn - %s", sUserName);
        int iResult = UserAccount.getInstance().StartLogin(sUserName);
        if (iResult == 0) {
            permissionControl.allowPermissionCheck();
        }
        AppServices.instance.track(AppServices.TrackCategory.VCCB, String.format(Locale.US, "StartSignIn for '%s' result=%d", sUserName, iResult));
        return iResult;
    }

    /**
     * Narrator requests have no onResult method and are completed directly with the decoded result
     * code.
     */
    public void handleNarratorVerificationResult(int reference, boolean success, int resultCode) {
        if (lastVerificationRequest != null &&
                lastVerificationRequest.getRequestId().intValue() == reference &&
                lastVerificationRequest instanceof NarratorVerificationRequest) {
                lastVerificationRequest.complete(success, "", VoipUserAccount.PhoneVerification.VerificationResultCode.fromCode(resultCode));
            }
        }

    @Override
    public IUserAccount.UserState getUserState() {
        return userState;
        }

    /**
     * Called from startSmsRetriever once the retriever runs, or directly.
     */
    public VoipUserAccount.PhoneVerification requestSmsVerification(String phonenumber) {
        return newSmsVerificationRequest(phonenumber, verificationCallback);
        }

    public void handleSmsVerificationResult(int reference, boolean success, String phoneNr, int resultCode, String pattern) {
        if (lastVerificationRequest != null &&
                lastVerificationRequest.getRequestId().intValue() == reference &&
                lastVerificationRequest instanceof SmsVerificationRequest) {
                ((SmsVerificationRequest) lastVerificationRequest).onResult(success, phoneNr, VoipUserAccount.PhoneVerification.VerificationResultCode.fromCode(resultCode), pattern);
            }
        }

    public VoipUserAccount.PhoneVerification requestPhoneVerification(String phoneNr, String checkCode) {
        return newValidationRequest(phoneNr, checkCode, verificationCallback);
        }

    /**
     * Validation results are matched against validateRequest only by reference.
     */
    public void handleValidationResult(int reference, boolean success, int resultCode) {
        if (validateRequest != null && validateRequest.getRequestId().intValue() == reference) {
            validateRequest.complete(success, "", VoipUserAccount.PhoneVerification.VerificationResultCode.fromCode(resultCode));
        }
    }

    public void sendFeedback(String subject, String description, UserAccount.EIssueType issueType, String contact) {
        feedbackControl.submitFeedback(subject, description, issueType, contact);
        }

    /**
     * Only logs the first call of a resolved query.
     */
    @Override
    public void onCallLogResolved(CallLog.Query query, CallLog.Call[] calls) {
        if (calls.length > 0) {
            Logger.debug("AppUserControl", "[CallLogResolved] Total calls found: " + calls.length + ", last call: " + calls[0].name + ", number: " + calls[0].number + ", time: " + calls[0].date.getTime());
        }
    }

    /**
     * Returns true when credentials are missing or the user is not logged on.
     */
    public boolean needsLogin() {
        IUserAccount.UserAccountInfo info = getAccountInfo();
        if (info != null) {
            if (info.sUserName != null && info.sUserName.compareToIgnoreCase("") != 0) {
                if (info.sPassword != null && info.sPassword.compareToIgnoreCase("") != 0) {
                    // Returns false only when both credentials are present and the state is none
                    // of LoggedOff, LoggedOnFailed or NoInternet; e.g. stored credentials while
                    // Connecting need no login.
                    if (userState != IUserAccount.UserState.LoggedOff && userState != IUserAccount.UserState.LoggedOnFailed
                            && userState != IUserAccount.UserState.NoInternet) {
                        return false;
                    }
                }
            }
        }
        BatchScope.log(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", info, userState);
        return true;
    }

    /**
     * Ignored until the library has asked for the contact list once.
     */
    @Override
    public void onContactsLoaded(ContactSource provider) {
        if (contactListRequested) {
            ArrayList ids = new ArrayList<>();
            ArrayList names = new ArrayList<>();
            int count = provider.getContacts(ids, names);
            String[] arrayIds = (String[]) ids.toArray(new String[count]);
            String[] arrayNames = (String[]) names.toArray(new String[count]);
            UserAccount.getInstance().SetContactList(arrayIds, arrayNames, count);
            AppServices.instance.track(AppServices.TrackCategory.VCCB, "SetContactList (Async)");
        }
    }

    public VoipUserAccount.PhoneVerification requestCancelAutoVerification(String verifiedNumber) {
        return newCancelAutoVerificationRequest(verifiedNumber, verificationCallback);
        }

    /**
     * Cancels only a request in Receiving; in any other state nothing is sent to the library and
     * the state stays.
     */
    public void cancelProviderListRequest()
        {
        CLock.getInstance().myLock();
        switch (providerListState)
            {
            case Receiving:
                {
                UserAccount.getInstance().CancelGetProviderList(providerListRequestId[0]);
                setProviderListState(VoipUserAccount.ReceiveState.Idle);
                break;
                }
            default:
                break;
            }
        CLock.getInstance().myUnlock();
        }

    @Override
    public IConfigurationStorage.ApplicationType getApplicationType() {
        return applicationType;
        }

    /**
     * Shows the denial dialog itself, as no alert item is passed.
     */
    @Override
    public boolean canPerform(VoipUserAccount.AccountAction action) {
        return permissionControl.checkPermissionMessage(action, null);
        }

    /**
     * Removes the listener from whichever map holds it and asks the library to cancel the
     * reference even if no listener was registered.
     */
    public void cancelUrlRequest(int reference) {
        CLock.getInstance().myLock();
        BatchScope.begin();
        try
            {
            if (topUpCallbacks.containsKey(reference)) topUpCallbacks.remove(Integer.valueOf(reference));
            if (autoLoginCallbacks.containsKey(reference)) autoLoginCallbacks.remove(Integer.valueOf(reference));
            ErrorReporter.log(getClass().getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " + reference);
            UserAccount.getInstance().CancelGetUrl(reference);
            }

        finally
            {
            BatchScope.end();
            CLock.getInstance().myUnlock();
            }
        }

    @Override
    public VoipUserAccount.SettingsItem getSettings() {
        return userBalance;
        }

    /**
     * The creation event is fired before the library call so creationState is already Creating
     * when result callbacks arrive; both run while holding the CLock lock.
     */
    public void createMvUser(int iApplicationId, int iActionId, int iWebProductId, String sUserName, String sPasswordSso, int iAuxData, String sPushId, String sWxxProduct) {
        CLock.getInstance().myLock();
        onCreationEvent(CreationEvent.create_requested);
        UserAccount.getInstance().CreateMVUser(iApplicationId, iActionId, iWebProductId, sUserName, sPasswordSso, iAuxData, sPushId, sWxxProduct);
        CLock.getInstance().myUnlock();
    }

    @Override
    public String getAccountId() {
        try {
            UserAccount.Cli cli = UserAccount.getInstance().GetCallerId();
            // A null caller id, or a VCCBException, gives an empty string, which callers read as
            // no caller id.
            return cli != null ? cli.phoneNr : "";
            }
        catch (VCCBException exc)
            {
            BatchScope.log(this, "GetCallerId() -> Exception caught: %s", exc);
            return "";
            }
    }

        /**
         * Exits the application after ending any active call while holding the CLock lock.
         */
        public void exitApp()
                {
                        try
                                {
                                Logger.debug("APPUSERCTRL", "Exit() -> Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n"));
                                }
                        catch (Exception exc)
                                {
                                // logging the stack trace must not prevent the exit
                                }

                        CLock.getInstance().myLock();
                        try
                                {
                                // The exit flag is set first so the activities can see it while
                                // calls are being ended.
                                BaseActivity.setExitApplication(true);
                                if (BaseActivity.isCallActive())
                                        {
                                        sessionControl.stopCalls();
                                        sessionControl.endCall("", null);
                                        }

                                application.exit();
                                }

                        finally
                                {
                                CLock.getInstance().myUnlock();
                                }
                }

    /**
     * Returns the alert only for the latest id.
     */
    public VoipUserAccount.AlertContent getAlert(int id) {
        if (id == alertId) {
            return lastAlert;
        }
        return null;
    }

    /**
     * Resubmits all listed numbers plus the new one at the end. Example: two existing numbers give
     * an array of three with the new number at index 2.
     */
    public void addPhoneNumber(UserAccount.PhoneNumberType phoneNumberType, String phoneNumber) {
        CLock.getInstance().myLock();
        BatchScope.begin();
        try
            {
            UserAccount.PhoneNumberInfo phoneNumberInfo = getPhoneNumberInfo();
            int prevSize  =  phoneNumberInfo.phoneVerifyInfoList.size();
            UserAccount.PhoneInfo[] phoneInfoList = new UserAccount.PhoneInfo[prevSize+1];
            for (int i = 0; i < phoneInfoList.length; ++i)
                {
                if (i == prevSize)
                    {
                    phoneInfoList[i] = new UserAccount.PhoneInfo(phoneNumberType, phoneNumber);
                    }
                else
                    {
                    phoneInfoList[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
                    }
                }
            Logger.debug("USERCTRL", "[UserAccountControl::addPhoneNumber] call -> SetPhoneNumbers()[" + phoneInfoList.length + "], number[0]: " + phoneInfoList[prevSize].phoneNr);

            // Passes false so the full list is sent to the library.
            setPhoneNumbersInternal(phoneInfoList, false);
            }

        finally
            {
            BatchScope.end();
            CLock.getInstance().myUnlock();
            }
        }

    /**
     * Base of all verification requests. A start method stores the library's reference in
     * requestId; finish marks it done, clears the reference, stores the result and retry flag and,
     * if asked, invokes the callback. cancel implementations finish without a callback.
     */
    public abstract class VerificationRequest implements VoipUserAccount.PhoneVerification {
        protected                   String                                                      phoneNr;
        protected                   String                                                      verifiedPhoneNr;
        /**
         * Null before start and after finish; the handle* methods compare incoming references with
         * it.
         */
        protected                   Integer                                                     requestId               = null;
        protected                   VoipUserAccount.PhoneVerification.VerificationResultCode    verifyResult            = VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess;
        protected                   boolean                                                     retryAllowed            = false;
        /**
         * Read by isVerified, so true means finished with any result, not only successfully.
         */
        protected                   boolean                                                     done                    = false;
        protected                   VoipUserAccount.VerificationCallback                        callback;

        public VerificationRequest(VoipUserAccount.VerificationCallback callback) {
            this.callback = callback;
        }

            @Override
            public boolean isVerified() {
                    return done;
                }

            @Override
            public String getPhoneNumber() {
                    return phoneNr;
                }

                @Override
            public boolean isRetryAllowed() {
                    return retryAllowed;
                }

                @Override
            public VoipUserAccount.PhoneVerification.VerificationResultCode getResultCode() {
                    return verifyResult;
                }

            /**
             * Finishes with rcUnknown and an empty number, which keeps the stored number.
             */
            protected void finishUnknown(boolean bCallBack, boolean bAllowRetry) {
            finish(bCallBack, bAllowRetry, "", VoipUserAccount.PhoneVerification.VerificationResultCode.rcUnknown);
            }

            protected void finish(boolean bCallBack, boolean bAllowRetry, String phoneNr, VoipUserAccount.PhoneVerification.VerificationResultCode eResultCode) {
            retryAllowed = bAllowRetry;
            verifyResult = eResultCode;
            done = true;
            requestId = null;
            // An empty number leaves the stored phoneNr unchanged, so completions that pass ""
            // keep the number the request started with.
            if (!phoneNr.isEmpty()) {
                this.phoneNr = phoneNr;
            }

            // Failed starts and cancels pass false, so only results from the library reach the
            // callback.
            if (bCallBack) {
                if (callback != null) {
                    callback.onVerification(this);
                    }
            }
            }

            public Integer getRequestId()
            {
            return requestId;
            }

            /**
             * The success flag is stored as the retry flag, so after a successful completion
             * isRetryAllowed is true and a later SMS text may still be parsed.
             */
            public void complete(boolean success, String sPhoneNr, VoipUserAccount.PhoneVerification.VerificationResultCode eResultCode)
            {
            finish(true, success, sPhoneNr, eResultCode);
            }

        /**
         * Cancels the running request.
         */
        public abstract void cancel();
        }

    /**
     * Validates a received code for a number; results come through handleValidationResult.
     */
    private class ValidateVerificationRequest extends VerificationRequest {
                public ValidateVerificationRequest(
                        VoipUserAccount.VerificationCallback callback) {
                    super(callback);
                }

                @Override
                public VoipUserAccount.PhoneVerification.VerificationMethod getMethod() {
                    return VoipUserAccount.PhoneVerification.VerificationMethod.Validate;
                }

                /**
                 * Cancels in the library only when a request is running, and finishes locally in
                 * every case.
                 */
                @Override
                public void cancel() {
                    if (requestId != null) {
                        UserAccount.getInstance().cancelValidateVerificationRequest(requestId);
                    }
                    finishUnknown(false, false);
                }

                public void startValidation(String phoneNr, String messageText) {
                    this.phoneNr = phoneNr;
                    int[] ids = new int[1];
                    if(UserAccount.getInstance().startValidateVerificationRequest(ids, phoneNr, messageText)==0)
                    {
                        requestId = ids[0];
                    }
                    else
                    {
                        finish(false, false, phoneNr, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSystemError);
                    }
                }
            }

    /**
     * Starts server-side auto verification without a number; the verified number arrives with the
     * result.
     */
    private class AutoVerificationRequest extends VerificationRequest {
                public AutoVerificationRequest(VoipUserAccount.VerificationCallback callback) {
                    super(callback);
                }

                @Override
                public VoipUserAccount.PhoneVerification.VerificationMethod getMethod() {
                    return VoipUserAccount.PhoneVerification.VerificationMethod.AutoVerify;
                }

                /**
                 * Returns the number reported by the result instead of phoneNr, so it is null
                 * before onResult.
                 */
                @Override
                public String getPhoneNumber() {
                    return verifiedPhoneNr;
                }

                @Override
                public void cancel() {
                    if (requestId != null) {
                        UserAccount.getInstance().cancelAutoVerificationRequest(requestId);
                    }
                    finishUnknown(false, false);
                }

                public void startAutoVerification() {
                    int[] ids = new int[1];
                    if (UserAccount.getInstance().startAutoVerificationRequest(ids) == 0) {
                        requestId = ids[0];
                    } else {
                        finish(false, false, "", VoipUserAccount.PhoneVerification.VerificationResultCode.rcSystemError);
                    }
                }

                /**
                 * The number is stored before complete so the callback can read it through
                 * getPhoneNumber.
                 */
                public void onResult(boolean success, VoipUserAccount.PhoneVerification.VerificationResultCode code, String number) {
                verifiedPhoneNr = number;
                super.complete(success, "", code);
                }
            }

    /**
     * Verification triggered at the end of a call; its result is also saved to shared preferences
     * for later screens.
     */
    private class CallEndAutoVerificationRequest extends VerificationRequest {
                public CallEndAutoVerificationRequest(VoipUserAccount.VerificationCallback callback) {
                    super(callback);
                }

            /**
             * Stores the result of the auto verification in the shared preferences.
             */
            private void storeAutoVerifyResult(boolean success, VoipUserAccount.PhoneVerification.VerificationResultCode resultCode, String autoVerifyNumber)
                        {
                // Saves flag, success, result code, number, phone type and the localized alert
                // texts under fixed keys, with commit writing them synchronously.
                Logger.debug("APPUSERCTRL", "[AppUserControl::storeResult] autoVerifyNumber: " + autoVerifyNumber);
                SharedPreferences.Editor autoVerifyEditor = context.getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).edit();
                autoVerifyEditor.putBoolean("Available", true);
                autoVerifyEditor.putBoolean("Success", success);
                autoVerifyEditor.putInt("ResultCode", resultCode.getCode());
                autoVerifyEditor.putString("AutoVerifyNumber", autoVerifyNumber);
                UserAccount.PhoneNumberType phoneType = UserAccount.PhoneNumberType.Mobile;
                        autoVerifyEditor.putInt("PhoneType", phoneType.getId());

                int resourceTagId = context.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_" + resultCode.toString(), "string", context.getPackageName());
                String sMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(resourceTagId));
                String sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));

                autoVerifyEditor.putString("Alert", sMessage);
                autoVerifyEditor.putString("Title", sTitle);
                autoVerifyEditor.commit();

                        // A successful or already verified result also adds the number to the
                        // account as a mobile number.
                        if (resultCode == VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess || resultCode == VoipUserAccount.PhoneVerification.VerificationResultCode.rcAlreadyVerified)
                                addPhoneNumber(phoneType, autoVerifyNumber);
            }

                @Override
                public VoipUserAccount.PhoneVerification.VerificationMethod getMethod() {
                    return VoipUserAccount.PhoneVerification.VerificationMethod.Unspecified;
                }

                @Override
                public String getPhoneNumber() {
                                return verifiedPhoneNr;
                        }

                /**
                 * With a running request only the library cancel is sent and the request stays
                 * unfinished until a result arrives; without one it finishes locally.
                 */
                @Override
                public void cancel() {
                                if (requestId != null) {
                                    UserAccount.getInstance().cancelCallEndAutoVerificationRequest(requestId);
                                } else {
                                    finishUnknown(false, false);
                                }
                            }

                public void startCallEndVerification(String phoneNr) {
                                int[] ids = new int[1];
                                if (UserAccount.getInstance().startCallEndAutoVerificationRequest(ids, phoneNr) == 0) {
                                    requestId = ids[0];
                                } else {
                                    finish(false, false, phoneNr, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSystemError);
                                }
                            }

                /**
                 * Stores the result first, then completes with the verified number so phoneNr is
                 * replaced by it.
                 */
                public void onResult(boolean success, VoipUserAccount.PhoneVerification.VerificationResultCode resultCode, String verifiedPhoneNr) {
                this.verifiedPhoneNr = verifiedPhoneNr;
                storeAutoVerifyResult(success, resultCode, verifiedPhoneNr);
                super.complete(success, verifiedPhoneNr, resultCode);
                }
            }

    /**
     * Asks the library to undo an auto verification for a number; the number is cleared when the
     * result comes back.
     */
    private class CancelAutoVerificationRequest extends VerificationRequest {
                public CancelAutoVerificationRequest(VoipUserAccount.VerificationCallback callback) {
                    super(callback);
                }

                @Override
                public VoipUserAccount.PhoneVerification.VerificationMethod getMethod() {
                    return VoipUserAccount.PhoneVerification.VerificationMethod.Unspecified;
                }

                @Override
                public void cancel() {
                    if (requestId != null) {
                        UserAccount.getInstance().cancelCancelAutoVerificationRequest(requestId);
                    } else {
                        finishUnknown(false, false);
                    }
                }

                public void startCancelAutoVerification(String verifiedPhoneNr) {
                    int[] ids = new int[1];
                    this.verifiedPhoneNr = verifiedPhoneNr;
                    if (UserAccount.getInstance().startCancelAutoVerificationRequest(ids, verifiedPhoneNr) == 0) {
                        requestId = ids[0];
                    } else {
                        finish(false, false, "", VoipUserAccount.PhoneVerification.VerificationResultCode.rcSystemError);
                    }
                }

                /**
                 * Clears the number before completing.
                 */
                public void onResult(boolean success, VoipUserAccount.PhoneVerification.VerificationResultCode code) {
                verifiedPhoneNr = "";
                super.complete(success, "", code);
                }
            }

    /**
     * Verification by phone call to the given number.
     */
    private class NarratorVerificationRequest extends VerificationRequest {
                public NarratorVerificationRequest(VoipUserAccount.VerificationCallback callback) {
                    super(callback);
                }

                @Override
                public VoipUserAccount.PhoneVerification.VerificationMethod getMethod() {
                    return VoipUserAccount.PhoneVerification.VerificationMethod.PhoneCall;
                }

                @Override
                public void cancel() {
                    if (requestId != null) {
                        UserAccount.getInstance().cancelNarratorVerificationRequest(requestId);
                    }
                    finishUnknown(false, false);
                }

                public void startNarratorVerification(String phoneNr) {
                this.phoneNr = phoneNr;
                int[] ids = new int[1];
                if(UserAccount.getInstance().startNarratorVerificationRequest(ids, phoneNr)==0)
                {
                    requestId = ids[0];
                }
                else
                {
                    finish(false, false, phoneNr, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSystemError);
                }
                }
            }

        /**
         * SMS verification: the server's result supplies a pattern, and an SMS text, arriving
         * before or after that result, is matched against it to extract a code that starts a
         * validation request.
         */
        private class SmsVerificationRequest extends VerificationRequest {
        /**
         * Pattern from the server result; null until onResult, and parsing does nothing while it
         * is null.
         */
        private String                  smsRegex                = null;
        /**
         * SMS text received before the request finished, kept until the pattern is known.
         */
        private String                  smsText                 = null;

        public SmsVerificationRequest(VoipUserAccount.VerificationCallback callback) {
            super(callback);
        }

        /**
         * Takes capture group 1 of the first match as the code; an invalid pattern or a pattern
         * without a group is caught and logged. Example: with a pattern like "code (\d+)" and text
         * "your code 1234", the code is "1234".
         */
        private void tryParseSmsCode(String smsText) {
            if (smsRegex != null) {
                String messageCode = null;
                try {
                    Matcher matcher = Pattern.compile(smsRegex).matcher(smsText);
                    try {
                        if (matcher.find()) {
                            messageCode = matcher.group(1);
                        }
                    } catch (IllegalStateException ise) {
                        Logger.error("Pattern matcher", ise.toString());
                    }
                } catch (Throwable exception) {
                    Logger.error("parseSmsText", exception.toString());
                }

                // A found code starts a validation for this request's number, which cancels this
                // SMS request as the pending request.
                if (messageCode != null) {
                    newValidationRequest(phoneNr, messageCode, verificationCallback);
                }
            }
        }

        @Override
        public VoipUserAccount.PhoneVerification.VerificationMethod getMethod() {
            return VoipUserAccount.PhoneVerification.VerificationMethod.Text;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelSmsVerificationRequest(requestId);
            }
            finishUnknown(false, false);
        }

        public void startSmsVerification(String phoneNr)
            {
            this.phoneNr = phoneNr;
            int[] ids = new int[1];
                if(UserAccount.getInstance().startSmsVerificationRequest(ids, phoneNr) == 0)
                    {
                    requestId = ids[0];
                    }
                else
                    {
                    finish(false, false, phoneNr, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSystemError);
                    }
            }

            /**
             * The pattern is stored first so a buffered text can be parsed. If a code is found,
             * the validation request cancels this request, and the complete call that follows
             * replaces the rcUnknown result of that cancel and fires the callback.
             */
            public void onResult(boolean success, String phoneNr, VoipUserAccount.PhoneVerification.VerificationResultCode eResultCode, String pattern) {
            smsRegex = pattern;
            if (smsText != null) {
                tryParseSmsCode(smsText);
            }
            super.complete(success, phoneNr, eResultCode);
            }

        /**
         * Before the request finishes, the text is buffered, replacing an earlier one; afterwards
         * it is parsed only when retry is allowed.
         */
        public void handleSmsText(String smsText) {
                if (smsText != null) {
                    // keep the text until the request has finished and the pattern is known
                    if (isVerified()) {
                        if (isRetryAllowed()) {
                            tryParseSmsCode(smsText);
                        }
                    } else {
                        this.smsText = smsText;
                    }
                }
            }
        }

        /**
         * Asks which verification methods the server allows for a number and saves each one as a
         * boolean keyed by its type name.
         */
        private class AllowedVerificationTypesRequest extends VerificationRequest {
                    public AllowedVerificationTypesRequest(VoipUserAccount.VerificationCallback callback) {
                        super(callback);
                    }

                    private void storeAllowedTypes(int iAllowedTypesCount, VerificationType[] eAllowedTypes) {
                        Logger.debug("APPUSERCTRL", "[AppUserControl::AllowedVerificationTypesRequest::storeResult] iAllowedTypesCount: " + iAllowedTypesCount);
                        SharedPreferences.Editor allowedTypesEditor = context.getSharedPreferences("allowed_types", Context.MODE_PRIVATE).edit();
                        // Reads only the first iAllowedTypesCount entries; unknown types are
                        // skipped, and existing keys not in the result keep their old values.
                        for (int current = 0; current < iAllowedTypesCount; ++current) {
                            VerificationType.VerifyType storeType = VerificationType.VerifyType.parse(eAllowedTypes[current].eVerificationType);
                            if (storeType != VerificationType.VerifyType.tpUnknown) {
                                allowedTypesEditor.putBoolean(storeType.toString(), eAllowedTypes[current].bAllowed);
                            }
                        }
                        allowedTypesEditor.commit();

                        // Receivers are told to re-read the stored allowed types.
                        Intent verifyChangedIntent = new Intent("finarea.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED");
                        context.sendBroadcast(verifyChangedIntent);
                    }

                    @Override
                    public VoipUserAccount.PhoneVerification.VerificationMethod getMethod() {
                                return VoipUserAccount.PhoneVerification.VerificationMethod.Unspecified;
                            }

                    @Override
                    public void cancel() {
                                if (requestId != null) {
                                    UserAccount.getInstance().cancelGetAllowedVerificationTypesRequest(requestId);
                                } else {
                                    finishUnknown(false, false);
                                }
                            }

                    public void startAllowedTypesRequest(String phoneNumber)
                        {
                        int[] ids = new int[1];

                        phoneNr = phoneNumber;
                        if(UserAccount.getInstance().startGetAllowedVerificationTypesRequest(ids, phoneNumber)==0)
                            {
                            requestId = ids[0];
                            }
                        else
                            {
                            finish(false, false, phoneNumber, VoipUserAccount.PhoneVerification.VerificationResultCode.rcSystemError);
                            }
                        }

                    /**
                     * Stores first, then completes with success so the shared callback runs after
                     * the preferences are written.
                     */
                    public void onResult(int iAllowedTypesCount, VerificationType[] eAllowedTypes)
                        {
                        storeAllowedTypes(iAllowedTypesCount, eAllowedTypes);
                        super.complete(true, "", VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess);
                        }
                    }

        /**
         * Asks whether anonymous caller id is allowed and stores the answer in shared preferences.
         */
        private class AllowedAnonymousCallerIdRequest extends VerificationRequest {
                    public AllowedAnonymousCallerIdRequest(VoipUserAccount.VerificationCallback callback) {
                        super(callback);
                    }

                    private void storeResult(boolean bAnonymousCallAllowed) {
                        Logger.debug("APPUSERCTRL", "[AppUserControl::AllowedAnonymousCallerIdRequest::storeResult] bAnonymousCallAllowed: " + (bAnonymousCallAllowed ? "YES" : "NO"));
                        SharedPreferences.Editor editor = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("Allowed", bAnonymousCallAllowed);
                        editor.commit();
                    }

                    @Override
                    public VoipUserAccount.PhoneVerification.VerificationMethod getMethod() {
                                return VoipUserAccount.PhoneVerification.VerificationMethod.Unspecified;
                            }

                    @Override
                    public void cancel() {
                                if (requestId != null) {
                                    UserAccount.getInstance().cancelGetAllowedAnonymousCallerIdRequest(requestId);
                                } else {
                                    finishUnknown(false, false);
                                }
                            }

                    public void startAnonymousCallerIdRequest()
                        {
                        int[] ids = new int[1];
                        if(UserAccount.getInstance().startGetAllowedAnonymousCallerIdRequest(ids)==0)
                            {
                            requestId = ids[0];
                            }
                        else
                            {
                            finish(false, false, "", VoipUserAccount.PhoneVerification.VerificationResultCode.rcSystemError);
                            }
                        }

                    /**
                     * Completes with rcSuccess whatever the answer, since the answer itself is in
                     * the preferences.
                     */
                    public void onResult(boolean bAnonymousCallAllowed)
                        {
                        storeResult(bAnonymousCallAllowed);
                        super.complete(true, "", VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess);
                        }
                    }

    /**
     * Feedback request machine: Idle, WaitResponse while the library sends, then Submitted or
     * Error. Each change clears notifiedState, so isDone is false until the UI calls
     * setUserNotified.
     */
    private class FeedbackControl implements VoipUserAccount.RequestHandler
        {
        private                 String                                      subject;
        private                 String                                      description;
        private                 String                                      contact;
        private                 UserAccount.EIssueType                      issueType;
        /**
         * Reference of the pending send, compared with incoming results so stale ones are ignored.
         */
        private                 int                                         requestId;
        private                 VoipUserAccount.RequestHandler.RequestState state               = VoipUserAccount.RequestHandler.RequestState.Idle;
        private                 VoipUserAccount.RequestHandler.RequestState notifiedState       = state;

        /**
         * A failed start goes straight to Error without a reference.
         */
        private void    sendFeedbackRequest()
            {
            int[] iRequestId = new int[1];
            if(UserAccount.getInstance().SendFeedBack(iRequestId, subject, description, issueType, contact)==0)
                {
                requestId = iRequestId[0];
                setState(VoipUserAccount.RequestHandler.RequestState.WaitResponse);
                }
            else
                {
                setState(VoipUserAccount.RequestHandler.RequestState.Error);
                }
            }

        /**
         * Broadcast a change of the feedback control.
         */
        private void broadcastUpdate()
            {
            Intent feedbackUpdate = new Intent("finarea.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
            context.sendBroadcast(feedbackUpdate);
            }

        /**
         * Change the current state and broadcast the update.
         */
        private void setState(VoipUserAccount.RequestHandler.RequestState newState)
            {
            state = newState;
            // Null never equals a state, which marks the change as not yet seen.
            notifiedState = null;
            broadcastUpdate();
            }

        @Override
        public void cancel()
            {
            // Only a request waiting for a response is cancelled; other states are left as they
            // are.
            if (state == VoipUserAccount.RequestHandler.RequestState.WaitResponse)
                {
                UserAccount.getInstance().CancelSendFeedback(requestId);
                setState(VoipUserAccount.RequestHandler.RequestState.Idle);
                }
            }

        @Override
        public void setUserNotified()
            {
            notifiedState = state;
            }

        /**
         * True once the UI has acknowledged the current state, including the initial Idle.
         */
        @Override
        public boolean isDone()
            {
            return state == notifiedState;
            }

        @Override
        public VoipUserAccount.RequestHandler.RequestState getState()
            {
            return state;
            }

        /**
         * Results for other references or arriving after a cancel are ignored.
         */
        public void onFeedbackOk(int iSystemReference) {
            if (this.state == VoipUserAccount.RequestHandler.RequestState.WaitResponse && this.requestId == iSystemReference) {
                setState(VoipUserAccount.RequestHandler.RequestState.Submitted);
            }
        }

        public void onFeedbackError(int iSystemReference, int iReturnCode) {
            if (this.state == VoipUserAccount.RequestHandler.RequestState.WaitResponse && this.requestId == iSystemReference) {
                setState(VoipUserAccount.RequestHandler.RequestState.Error);
            }
        }

        /**
         * A request still waiting is cancelled in the library before the new one is sent, so only
         * the latest submission is tracked.
         */
        public void submitFeedback(String subject, String description, UserAccount.EIssueType issueType, String contact) {
            this.subject = subject;
            this.description = description;
            this.contact = contact;
            this.issueType = issueType;

            if(state==VoipUserAccount.RequestHandler.RequestState.WaitResponse){
                UserAccount.getInstance().CancelSendFeedback(requestId);
            }
            sendFeedbackRequest();
            }
        }

    /**
     * Holds one banner mode at a time: none, web banner with text and image URL, or third-party
     * key/value parameters. Each change replaces the previous content and broadcasts an update
     * with no data.
     */
    private class BannerControl {
        private                 BannerType                                  type                    = BannerType.None;
        private                 BannerContent                               content                 = null;
        private                 HashMap                                     thirdPartyBanners       = new HashMap<>();

            /**
             * Broadcast a change of the banner control.
             */
            private void sendUpdate()
        {
        Intent bannerUpdate = new Intent("finarea.MobileVoip.BANNER_CONTROL_UPDATE");

        context.sendBroadcast(bannerUpdate);
        }

            public void clearBanner()
        {
        type = BannerType.None;
        content = null;
        thirdPartyBanners.clear();
        sendUpdate();
        }

            public void showWebBanner(String sHostText, String sImageUrl)
        {
        type =    BannerType.WebClient;
        content = new BannerContent(sHostText, sImageUrl);
        thirdPartyBanners.clear();
        sendUpdate();
        }

            /**
             * Pairs each key with the value at the same index, so values must be at least as long
             * as parms; e.g. keys {a, b} and values {1, 2} give a=1 and b=2.
             */
            public void showThirdPartyBanner(String[] parms, String[] values)
        {
        type = BannerType.ThirdParty;
        content = null;
        thirdPartyBanners.clear();
        int i = 0;
        for (String itr : parms)
            {
            thirdPartyBanners.put(itr, values[i]);
            i++;
            }
        sendUpdate();
        }

        /**
         * Plain holder for the web banner's text and image URL.
         */
        private class BannerContent {
                    private                 String                          text;
                    private                 String                          url;

                        public BannerContent(String text, String url) {
                            this.text = text;
                            this.url = url;
                        }
                    }
            }

}
