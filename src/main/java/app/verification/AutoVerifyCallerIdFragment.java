/*
 * A caller-ID verification wizard step that offers to verify the number given to
 * setAutoVerifyNumber, starts verification through verificationControl, and acts on the outcome
 * read from the "autoverify_prefs" SharedPreferences file. Each onResume loads that stored
 * outcome, acts on it and then clears it, so a result is handled once. A verified result is passed
 * to processVerificationResult, which either adds the number to the account and broadcasts
 * success, or broadcasts the result code. A failed result leads, through
 * broadcastVerificationResult, to popping the parent host's child back stack and broadcasting a
 * "Verification_Done" intent with flags. "Other number" swaps this step for a NumberEntryFragment.
 */
package app.verification;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.control.VoipUserAccount;
import app.control.VoipUserAccount.PhoneVerification;
import app.control.VoipUserAccount.PhoneVerification.VerificationResultCode;

import util.BatchScope;
import util.Logger;

import wizard.VerificationHost;

import finarea.MobileVoip.enums.VerificationState;
import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import keycollect.MobiCalls.R;

import shared.MobileVoip.BroadcastHelper;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Must be hosted inside a VerificationHost fragment; parentHost exists only between onAttach and
 * onDetach, so every path that touches the host or the back stack has to run while attached.
 */
public class AutoVerifyCallerIdFragment extends BaseFragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // BroadCast data
    private static final String BROADCASTID_VERIFICATION_REQUEST_UPDATE = "finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
    /**
     * These extra keys are read from the incoming update broadcast and also written into every
     * outgoing done intent.
     */
    public static final String BROADCAST_VERIFICATION_VALUE_PN = "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber";
    public static final String BROADCAST_VERIFICATION_VALUE_PT = "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype";

    // Verified state SharedPreferences info
    public static final String VERIFY_SHARED_PREF = "autoverify_prefs";
    public static final String KVERIFICATION_AVAILABLE = "Available";
    public static final String KVERIFICATION_SUCCESS = "Success";
    public static final String KVERIFICATION_RESULT_CODE = "ResultCode";
    public static final String KAUTO_VERIFY_NUMBER = "AutoVerifyNumber";
    public static final String KPHONE_TYPE = "PhoneType";
    public static final String KALERT = "Alert";
    public static final String KTITLE = "Title";

    private String firstArgument;
    private String secondArgument;
    private TextView infoTextView;
    private Button proceedButton;
    private Button otherNumberButton;
    /**
     * Formatted into the info text in onCreateView and sent by requestVerification, so it has to
     * be set before the view is created for the text to show it.
     */
    private String autoVerifyNumber;
    SharedPreferences prefs;

    // Verified SharedPreferences info
    Boolean verificationSuccess;
    Boolean verificationAvailable;
    PhoneVerification.VerificationResultCode verifyResultCode;
    String verifiedNumber;
    int phoneNumberType;
    String alert;
    String title;

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_autoverify_callerid;
    }

    private VerificationHost parentHost = null;


    /**
     * Builds an array one longer than the current list, copies the existing entries in order and
     * puts the new number last. For example, with 2 stored numbers the array has 3 slots: indices
     * 0 and 1 are copied and index 2 holds verifiedNumber with its parsed type.
     */
    private void addPhoneNumber() {
        CLock.getInstance().myLock();
        BatchScope.begin();

        try {
            // current phone numbers
            UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userControl.getPhoneNumberInfo();

            // existing numbers plus the newly verified one
            int phoneCount = phoneNumberInfo.phoneVerifyInfoList.size();
            UserAccount.PhoneInfo[] numbers = new UserAccount.PhoneInfo[phoneCount + 1];

            for (int i = 0; i < numbers.length; i++) {
                if (i == phoneCount) {
                    // add new verified number
                    numbers[i] = new UserAccount.PhoneInfo(
                            UserAccount.PhoneNumberType.parse(phoneNumberType),
                            verifiedNumber);
                }
                else {
                    // previously set numbers
                    numbers[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }

            // numbers[0] always exists because the array has at least one slot; with no stored
            // numbers it is the new number.
            Logger.debug("PHONENUMBERS", "[AutoVerifyCallerIdFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()["
                    + numbers.length + "], number[0]: " + numbers[0].phoneNr);
            getApp().userControl.setPhoneNumbersInternal(numbers,false);
        } finally {
            // Released in the reverse order of acquisition, inside finally, so an exception while
            // building the list still frees the batch and the lock.
            BatchScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * commit() writes synchronously, so the next loadState already sees Available as false and
     * does not handle the same outcome twice. alert and title are left as they were.
     */
    private void resetState() {
        prefs
                .edit()
                .remove(KVERIFICATION_AVAILABLE)
                .remove(KVERIFICATION_SUCCESS)
                .remove(KVERIFICATION_RESULT_CODE)
                .remove(KAUTO_VERIFY_NUMBER)
                .remove(KPHONE_TYPE)
                .remove(KALERT)
                .remove(KTITLE)
                .commit();
        verificationAvailable = false;
        verificationSuccess = false;
        verifyResultCode = VoipUserAccount.PhoneVerification.VerificationResultCode.rcUnknown;
        verifiedNumber = "";
        phoneNumberType = 0;
    }

    /**
     * Missing keys give false, 0 or "", which matches the cleared state; the result code goes
     * through fromCode(0).
     */
    private void loadState() {
        verificationAvailable = prefs.getBoolean(KVERIFICATION_AVAILABLE, false);
        verificationSuccess = prefs.getBoolean(KVERIFICATION_SUCCESS, false);
        verifyResultCode = PhoneVerification.VerificationResultCode.fromCode(prefs.getInt(KVERIFICATION_RESULT_CODE, 0));
        verifiedNumber = prefs.getString(KAUTO_VERIFY_NUMBER, "");
        phoneNumberType = prefs.getInt( KPHONE_TYPE, 0);
        alert = prefs.getString(KALERT, "");
        title = prefs.getString(KTITLE, "");
    }

    /**
     * Reads the account's last verification request rather than the stored code. Only a non-null,
     * verified request leads to a broadcast: if a retry is allowed it takes the success path,
     * otherwise it reports its own result code and number. In every other case nothing is sent.
     */
    private void processVerificationResult() {
        CLock.getInstance().myLock();
        BatchScope.begin();
        try {
            // latest verification result
            VoipUserAccount.PhoneVerification verifyResult = getApp().userControl.getLastVerificationRequest();
            if (verifyResult != null && verifyResult.isVerified()) {
                if (verifyResult.isRetryAllowed()) {
                    broadcastSuccess();
                } else {
                    broadcastVerificationResult(verifyResult.getResultCode(), verifyResult.getPhoneNumber());
                }
            }

        } finally {
            BatchScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Maps a result code to the done-broadcast flags. For example, rcAlreadyVerified gives
     * Clean_Backstack true and Remove_Number false, while any code outside the listed ones pops
     * the wizard back and gives Clean_Backstack false and Remove_Number true.
     */
    private void broadcastVerificationResult(VerificationResultCode resultCode, String verifiedPhoneNumber){
        // nothing is broadcast for these results
        if (resultCode == VerificationResultCode.rcValidateInvalidCode ||
                resultCode == VerificationResultCode.rcAccountLockVelocityExceeded) {
            // rcValidateInvalidCode and rcAccountLockVelocityExceeded end here, so no done intent
            // is sent for them.
            return;
        }

        boolean removeNumber = false;
        boolean isPhoneError = true;

        // With 'rcAlreadyVerified', 'rcAccountUsernameVelocityExceeded', 'rcAccountCliVelocityExceeded'
        // the number is kept and the back stack is cleaned
        if ((resultCode == VoipUserAccount.PhoneVerification.VerificationResultCode.rcAlreadyVerified) ||
                (resultCode == VerificationResultCode.rcAccountUsernameVelocityExceeded) ||
                (resultCode == VoipUserAccount.PhoneVerification.VerificationResultCode.rcAccountCliVelocityExceeded))
        {
            removeNumber = false;
            isPhoneError = false;
        } else {
            isPhoneError = true;
            try {
                // Any exception from back-stack handling, including a null parentHost after
                // detach, is only logged, and the done intent below is still sent.
                FragmentManager fm = parentHost.getChildFragmentManager();
                // The number entry step is checked first and popped without the inclusive flag, so
                // it stays on top. Only if it is absent is the caller ID step popped together with
                // its own entry, and going back is then enabled on the host.
                if (fm.findFragmentByTag(NumberEntryFragment.class.getName()) != null) {
                    // pop the back stack down to the number entry step
                    fm.popBackStack(NumberEntryFragment.class.getName(), 0);
                } else if (fm.findFragmentByTag(CallerIdFragment.class.getName()) != null) {
                    // pop the back stack including the caller id step
                    fm.popBackStack(CallerIdFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    parentHost.setCanGoBack(true);
                }
            } catch (Exception e) {
                Logger.error("VERIFY", "Error: " + e.getMessage());
            }
            removeNumber = true;
        }

        Intent doneIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        // This path always reports failure; only broadcastSuccess sends true.
        doneIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
        doneIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", !isPhoneError);
        doneIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", removeNumber);
        // The number comes from the parameter, since resetState may have cleared the field; the
        // type comes from the field.
        doneIntent.putExtra(BROADCAST_VERIFICATION_VALUE_PN, verifiedPhoneNumber);
        doneIntent.putExtra(BROADCAST_VERIFICATION_VALUE_PT, phoneNumberType);
        doneIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", resultCode.getCode());

        getBaseActivity().sendBroadcast(doneIntent);
    }

    public AutoVerifyCallerIdFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment is cast without a check; a parent of another type throws here, and a
        // fragment with no parent leaves parentHost null.
        parentHost = (VerificationHost) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArgument = getArguments().getString(ARG_PARAM1);
            secondArgument = getArguments().getString(ARG_PARAM2);
        }
        // Opened here, so loadState and resetState can be used from onResume onward.
        prefs = getContext().getSharedPreferences(VERIFY_SHARED_PREF, Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutIds(), container, false);

        infoTextView = rootView.findViewById(R.id.textView);
        // Masking drops the alpha byte so "%06X" prints exactly six hex digits. For example,
        // 0xFF1A2B3C becomes 0x1A2B3C, which formats as "#1A2B3C".
        int darkBlue = getResources().getColor(R.color.COLOR16) & 0x00FFFFFF;

        String webPageColor = String.format(Locale.US, "#%06X", darkBlue);
        // The string resource receives five arguments in this order: color, color, number, color,
        // color. The result is parsed as HTML.
        String aboutText = String.format(Locale.US, getResources().getString(R.string.LayoutCurphone_InfoText1),
                webPageColor, webPageColor, autoVerifyNumber, webPageColor, webPageColor);
        infoTextView.setText(Html.fromHtml(aboutText));

        proceedButton = rootView.findViewById(R.id.button_proceed);
        otherNumberButton = rootView.findViewById(R.id.button_other_number);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerification();
            }
        });

        otherNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number entry step opened from here cannot go back.
                showWizard(false);
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentHost = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dispatches the stored outcome. rcSuccess and rcAlreadyVerified go to
        // processVerificationResult. rcAccountUsernameVelocityExceeded shows an alert whose OK
        // button broadcasts the result. Any other failure code is only logged. The state is
        // cleared afterwards in every case.
        loadState();
        if (verificationAvailable) {
            Logger.debug("AUTOVERIFY", "New Verified number available: " + verifiedNumber +
                ", success: " + verificationSuccess + " , mVerifyResultCode: " +
                    verifyResultCode);
            if (verifyResultCode == VerificationResultCode.rcSuccess || verifyResultCode == VerificationResultCode.rcAlreadyVerified) {
                // new number is verified.
                processVerificationResult();
            }
            else {
                Logger.debug("AUTOVERIFY", "Verification FAILED, success: " + verificationSuccess +
                            "\n , mVerifyResultCode: " + verifyResultCode +
                            "\n , mVerificationAvailable: " + verificationAvailable);
                // Copied into finals because resetState below clears the fields before the
                // dialog's OK handler can run.
                final VerificationResultCode code = verifyResultCode;
                final String number = verifiedNumber;
                if (verifyResultCode == VoipUserAccount.PhoneVerification.VerificationResultCode.rcAccountUsernameVelocityExceeded){
                    getApp().userControl.showAlertDialog(title, alert, new VoipUserAccount.AlertContent.AlertButton(
                                    getResources().getString(R.string.Global_ButtonTextOk),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Runs after resetState, so phoneNumberType has been
                                            // cleared to 0 by this time.
                                            broadcastVerificationResult(code, number);
                                        }
                                    }), null);
                }

            }

            // Reset verification shared preferences
            resetState();
        }
        else {
            Logger.debug("AUTOVERIFY", "NO Verified number available, success: " + verificationSuccess +
                    "\n , mVerifyResultCode: " + verifyResultCode +
                    "\n , mVerificationAvailable: " + verificationAvailable);
        }
    }

    /**
     * Sets the host state to addCallerId and gives the new step the host and its back-navigation
     * flag before the step is shown.
     */
    public void showWizard(boolean canGoBack){
        NumberEntryFragment wizardFragment = new NumberEntryFragment();

        parentHost.setVerificationState(VerificationState.addCallerId);
        wizardFragment.setHost(parentHost);
        wizardFragment.setCanGoBack(canGoBack);

        FragmentManager fragMgr = parentHost.getChildFragmentManager();
        // Runs any queued transactions first so the replace below works on the current fragment
        // state.
        fragMgr.executePendingTransactions();

        //show new fragment
        FragmentTransaction ft = fragMgr.beginTransaction();

        // The class name is used as the tag, and it also names the back-stack entry on the next
        // line; broadcastVerificationResult looks up and pops to that same name.
        ft.replace(R.id.verification_wizard,wizardFragment,wizardFragment.getClass().getName());
        //allow returning to the previous step.
        ft.addToBackStack(wizardFragment.getTag());
        ft.commit();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        broadcastSubscription.subscribe(BROADCASTID_VERIFICATION_REQUEST_UPDATE,
            new BroadcastHelper.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        String sAutoVerifyNumber = intent.getStringExtra(BROADCAST_VERIFICATION_VALUE_PN);
                        // -1 is used when the type extra is missing.
                        int type = intent.getIntExtra(BROADCAST_VERIFICATION_VALUE_PT, -1);
                        Logger.debug("AUTOVERIFY", "[AutoVerifyCallerIdFragment:Receive] ==> BROADCASTID_VERIFICATION_REQUEST_UPDATE"
                                + ", mAutoVerifyNumber: " + autoVerifyNumber
                                + " (sAutoVerifyNumber: " + sAutoVerifyNumber + ", type: " + type + ")");

                        // request verification again
                        requestVerification();
                    }
                }
        );

        // The base class's subscriptions are still registered after this one.
        super.registerBroadcastReceivers(broadcastSubscription);
    }

    public void setAutoVerifyNumber(String sAutoVerifyNumber) {
        autoVerifyNumber = sAutoVerifyNumber;
    }

    public void requestVerification(){
        // Start verification of the number
        getApp().verificationControl.requestVerification(autoVerifyNumber);
    }

    /**
     * Adds the number to the account before announcing success. All values come from the fields,
     * so they must have been filled by loadState; on the onResume path they are read before
     * resetState clears them.
     */
    public void broadcastSuccess(){
        addPhoneNumber();
        Intent doneIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        doneIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        doneIntent.putExtra(BROADCAST_VERIFICATION_VALUE_PN, verifiedNumber);
        doneIntent.putExtra(BROADCAST_VERIFICATION_VALUE_PT, phoneNumberType);
        doneIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", verifyResultCode.getCode());
        doneIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", alert);
        doneIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", title);
        getBaseActivity().sendBroadcast(doneIntent);
    }
}
