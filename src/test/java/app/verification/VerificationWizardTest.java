/*
 * Runs MainActivity under Robolectric, opens the verification screen and walks the wizard's steps
 * (caller-ID list, auto verification, number entry and code entry) by clicking texts and calling
 * the control's callbacks in the engine's place. Setup signs on, adds one mobile number and finds
 * the VerificationHost fragment by its class name. step() then returns whatever child fragment
 * fills the wizard container, and each test checks it after an action. Phone calls are played
 * through the shadow TelephonyManager's call state, and pausing and resuming the controller stand
 * for the app going to the background during a call. Outcomes are read from DONE broadcasts,
 * dialogs, toasts and preferences.
 */
package app.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.time.Duration;
import java.util.List;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import app.control.AppUserControl;
import app.control.VoipUserAccount.PhoneVerification.VerificationResultCode;

import finarea.MobileVoip.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import keycollect.MobiCalls.R;

import support.Engine;

import wizard.VerificationHost;

/**
 * The caller-ID wizard from the main screen's menu, with this test playing the engine and the
 * phone.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationWizardTest {

    /**
     * This is the broadcast that ends a verification; its extras tell whether it succeeded,
     * whether to clear the back stack and whether to remove the number.
     */
    private static final String DONE = "MobibleVoipApplication_Broadcast_Verification_Done";

    private final AppUserControl user = Engine.app().userControl;
    private ActivityController<MainActivity> controller;
    private VerificationHost host;

    @Before
    public void openWizard() {
        // Sign-on and the mobile number come before the activity is set up, so the first list
        // already holds +4917011111.
        Engine.logOn();
        user.addPhoneNumber(UserAccount.PhoneNumberType.Mobile, "+4917011111");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The navigation is queued, and idle runs it so that the host fragment can be found by its
        // tag afterwards.
        controller.get().navigateTo(R.id.nav_verification, null);
        Engine.idle();
        host = (VerificationHost) controller.get().getSupportFragmentManager().findFragmentByTag(VerificationHost.class.getName());
    }

    private Fragment step() {
        return host.getChildFragmentManager().findFragmentById(R.id.verification_wizard);
    }

    /**
     * Clicks the view in the current step that shows the given string resource, then runs pending
     * work so that the next step is in place before the caller checks it.
     */
    private void click(int text) {
        Engine.click((ViewGroup) step().getView(), Engine.text(text));
        Engine.idle();
    }

    /**
     * Starts the auto-verification cases: Add number starts the request, and the success callback
     * gives +4930555 as the number to call. This leads to AutoVerifyCallerIdFragment, and the cast
     * throws if another step is shown.
     */
    private AutoVerifyCallerIdFragment autoVerify() {
        click(R.string.CallerId_AddNumber);
        user.IUserAccountAutoVerificationRequestSuccess(Engine.reference("startAutoVerificationRequest"), "+4930555");
        Engine.idle();
        return (AutoVerifyCallerIdFragment) step();
    }

    /**
     * Sets the call states in the order given, then runs pending work once, so that offhook
     * followed by idle plays one call.
     */
    private void phoneCall(int... states) {
        TelephonyManager telephony = (TelephonyManager) Engine.app().getSystemService(Context.TELEPHONY_SERVICE);
        for (int state : states) {
            shadowOf(telephony).setCallState(state);
        }
        Engine.idle();
    }

    @Test
    public void wizardListsTheNumbersAndAutoVerificationShowsTheNumberToCall() {
        assertTrue(step() instanceof CallerIdFragment);
        // At first the list holds only the setup number; after the list-update callback the
        // landline follows it in order.
        assertEquals(List.of("+4917011111"), Engine.listed(step()));
        user.addPhoneNumber(UserAccount.PhoneNumberType.Landline, "+4930222");
        user.IUserAccountPhoneNumberListUpdated();
        Engine.idle();
        assertEquals(List.of("+4917011111", "+4930222"), Engine.listed(step()));

        AutoVerifyCallerIdFragment auto = autoVerify();
        Spanned info = (Spanned) ((TextView) auto.getView().findViewById(R.id.textView)).getText();
        assertTrue(info.toString().contains("+4930555"));
        // getColor gives the resource colour as stored, and OR-ing 0xFF000000 makes it fully
        // opaque before it is compared with the span's colour; for example, 0x00336699 would be
        // compared as 0xFF336699.
        int color16 = Engine.app().getResources().getColor(R.color.COLOR16) | 0xFF000000;
        assertEquals(color16, info.getSpans(0, info.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void failedAutoVerificationAsksForTheNumber() {
        click(R.string.CallerId_AddNumber);
        // A no-free-code failure of auto verification moves the wizard to manual number entry.
        user.IUserAccountAutoVerificationRequestFailed(Engine.reference("startAutoVerificationRequest"), VerificationResultCode.rcAutoverifyNoFreeCode.getCode());
        Engine.idle();
        assertTrue(step() instanceof NumberEntryFragment);
    }

    @Test
    public void callEndVerificationAddsTheNumberAndReturnsToTheList() {
        autoVerify();
        // Two Proceed clicks lead to dialling, so the next started activity must be a tel: intent
        // for the number the callback gave.
        Engine.click((ViewGroup) step().getView(), "Proceed");
        Engine.click((ViewGroup) step().getView(), "Proceed");
        assertEquals("tel:+4930555", shadowOf(Engine.app()).getNextStartedActivity().getDataString());
        // Pausing stands for the dialler taking the foreground, and the call states are delivered
        // while paused.
        controller.pause();
        // Two full offhook-then-idle cycles are played, yet only one call-end request may start,
        // as the count below checks.
        phoneCall(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE);
        int reference = Engine.reference("startCallEndAutoVerificationRequest +4930555");
        assertEquals(1, Engine.requests().stream().filter(r -> r.startsWith("startCallEndAutoVerificationRequest")).count());
        // The success arrives while the activity is paused, and its outcome is only checked after
        // resume.
        user.IUserAccountCallEndAutoVerificationRequestSuccess(reference, "+4930555");

        controller.resume();
        Engine.idle();
        Intent done = Engine.last(DONE);
        // The DONE broadcast reports success with the number, the stored Available entry is gone,
        // and the wizard is back on the list with the new number appended.
        assertTrue(done.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false));
        assertEquals("+4930555", done.getStringExtra(AutoVerifyCallerIdFragment.BROADCAST_VERIFICATION_VALUE_PN));
        assertFalse(Engine.app().getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).contains("Available"));
        assertTrue(step() instanceof CallerIdFragment);
        assertEquals(List.of("+4917011111", "+4930555"), Engine.listed(step()));
    }

    /** The call-end verification fails while the phone call keeps the app in the background. */
    private void callEndFailsWhileAway(VerificationResultCode code) {
        // The activity is paused before the request, so the failure arrives in the background;
        // resuming then lets anything held back be shown.
        controller.pause();
        user.requestCallEndVerification("+4930555");
        user.IUserAccountCallEndAutoVerificationRequestFailed(Engine.reference("startCallEndAutoVerificationRequest"), "+4930555", code.getCode());
        controller.resume();
        Engine.idle();
    }

    @Test
    public void velocityFailureIsReportedAfterItsDialogAndOtherFailuresSendNothing() {
        autoVerify();
        callEndFailsWhileAway(VerificationResultCode.rcAccountUsernameVelocityExceeded);
        // A velocity failure shows a dialog and broadcasts nothing until its positive button is
        // clicked; DONE then reports failure, asks for a clean back stack, keeps the number and
        // names it.
        assertTrue(Engine.broadcasts(DONE).isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Engine.idle();
        Intent done = Engine.last(DONE);
        assertFalse(done.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", true));
        assertTrue(done.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", false));
        assertFalse(done.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", true));
        assertEquals("+4930555", done.getStringExtra(AutoVerifyCallerIdFragment.BROADCAST_VERIFICATION_VALUE_PN));

        // A no-call-start failure offers Retry instead and sends no further DONE, so the count
        // stays at the one from the velocity case, and no Available entry is stored.
        callEndFailsWhileAway(VerificationResultCode.rcAutoverifyNoCallStartFound);
        assertEquals(Engine.text(R.string.Global_ButtonTextRetry), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(1, Engine.broadcasts(DONE).size());
        assertFalse(Engine.app().getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).contains("Available"));
    }

    @Test
    public void anUpdateWhileShownCallsAgainAndOtherNumberAsksForIt() {
        autoVerify();
        // An update broadcast with no extras, sent while the auto-verify step is shown, must dial
        // the same number again.
        Engine.app().sendBroadcast(new Intent("finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE"));
        Engine.idle();
        assertEquals("tel:+4930555", shadowOf(Engine.app()).getNextStartedActivity().getDataString());
        // Choosing another number leads to manual number entry.
        Engine.click((ViewGroup) step().getView(), "Other number");
        Engine.idle();
        assertTrue(step() instanceof NumberEntryFragment);
    }

    @Test
    public void theWizardTakesTheScreenAndBackGoesOneStepThenToTheMainScreen() {
        MainActivity main = controller.get();
        // While the wizard is open the main number field is hidden.
        assertEquals(View.GONE, main.numberField.getVisibility());
        autoVerify();
        // The first back press returns from auto verification to the list. The second closes the
        // wizard, empties the content container and shows the number field again without finishing
        // the activity.
        main.onBackPressed();
        Engine.idle();
        assertTrue(step() instanceof CallerIdFragment);
        main.onBackPressed();
        Engine.idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content));
        assertEquals(View.VISIBLE, main.numberField.getVisibility());
        assertFalse(main.isFinishing());
    }

    /**
     * Reaches number entry through a failed auto verification and types the number into the step's
     * first child, which must be the EditText; it then clicks the chosen method's button.
     */
    private void enterNumber(String number, int method) {
        click(R.string.CallerId_AddNumber);
        user.IUserAccountAutoVerificationRequestFailed(Engine.reference("startAutoVerificationRequest"), VerificationResultCode.rcAutoverifyNoFreeCode.getCode());
        Engine.idle();
        ((EditText) ((ViewGroup) step().getView()).getChildAt(0)).setText(number);
        click(method);
    }

    private String topInfo() {
        return ((TextView) step().getView().findViewById(R.id.TextView_TopInfo)).getText().toString();
    }

    private String extraInfo() {
        return ((TextView) step().getView().findViewById(R.id.TextView_ExtraInfo)).getText().toString();
    }

    @Test
    public void numberEntryRefusesAnEmptyNumberAndLeadsToTheCodeStep() {
        // An empty number only shows a toast and keeps the entry step.
        enterNumber("", R.string.NumberEntry_Call);
        assertEquals(Engine.text(R.string.NumberEntry_MissingNumber), ShadowToast.getTextOfLatestToast());
        assertTrue(step() instanceof NumberEntryFragment);

        ((EditText) ((ViewGroup) step().getView()).getChildAt(0)).setText("+4930777");
        click(R.string.NumberEntry_Call);
        assertTrue(Engine.requested("startNarratorVerificationRequest +4930777"));
        assertTrue(step() instanceof VerificationCodeFragment);
        assertEquals(Engine.text(R.string.EnterVerificationCodeActivity_InfoPhone), topInfo());
        // Moving the main looper ten seconds ahead must leave the extra info with a countdown of
        // 19 seconds.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(extraInfo(), extraInfo().contains("after 19 seconds"));
    }

    @Test
    public void textWaitsTwentySecondsAndKeepsItsTimerAcrossPause() {
        enterNumber("+4930888", R.string.NumberEntry_Text);
        // Choosing text starts no SMS request at once; instead the step shows the SMS info and a
        // progress dialog while it waits.
        assertFalse(Engine.requested("startSmsVerificationRequest"));
        assertEquals(Engine.text(R.string.EnterVerificationCodeActivity_InfoSMS), topInfo());
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        controller.pause();
        // After five of the twenty seconds, pausing stores the remaining time in the arguments,
        // above 14000 and at most 15000 ms. The extra info shows it in whole seconds, so 14900 ms
        // reads as "after 14 seconds".
        long kept = step().getArguments().getLong("SmsTimerValue");
        assertTrue(String.valueOf(kept), kept > 14000 && kept <= 15000);
        assertTrue(extraInfo(), extraInfo().contains("after " + kept / 1000 + " seconds"));
        controller.resume();
        // Twenty more seconds outlast the remaining time, so the progress dialog must be closed
        // after resume.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }

    @Test
    public void codeIsValidatedAndSuccessReturnsToTheList() {
        enterNumber("+4930999", R.string.NumberEntry_HaveCode);
        assertEquals(Engine.text(R.string.EnterVerificationCodeActivity_InfoAlreadyCode), topInfo());
        // Submitting with no code entered shows a toast and starts no validation.
        step().getView().findViewById(R.id.Button_SubmitVerifyCode).performClick();
        Engine.idle();
        assertEquals(Engine.text(R.string.EnterVerificationCodeActivity_MissingFields), ShadowToast.getTextOfLatestToast());
        assertFalse(Engine.requested("startValidateVerificationRequest"));

        ((EditText) step().getView().findViewById(R.id.Input_VerifyCode)).setText("4711");
        step().getView().findViewById(R.id.Button_SubmitVerifyCode).performClick();
        assertTrue(Engine.requested("startValidateVerificationRequest +4930999 4711"));
        // The number is added as a landline before the success arrives; after the success its
        // entry at index 1, behind the setup number, must read as mobile.
        user.addPhoneNumber(UserAccount.PhoneNumberType.Landline, "+4930999");
        user.IUserAccountVerificationValidationRequestSuccess(Engine.reference("startValidateVerificationRequest"));
        // a further update reports the same result no more
        Engine.app().sendBroadcast(new Intent("finarea.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE"));
        Engine.idle();
        // The extra update must not repeat the result, so there is still only one DONE broadcast.
        assertEquals(1, Engine.broadcasts(DONE).size());
        assertTrue(Engine.last(DONE).getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false));
        assertEquals(UserAccount.PhoneNumberType.Mobile, user.getPhoneNumberInfo().phoneVerifyInfoList.get(1).phoneInfo.phoneNrType);
        assertTrue(step() instanceof CallerIdFragment);
    }

    @Test
    public void invalidCodeKeepsTheUserAndOtherFailuresGoBackToTheNumber() {
        enterNumber("+4930999", R.string.NumberEntry_HaveCode);
        EditText code = step().getView().findViewById(R.id.Input_VerifyCode);
        code.setText("0000");
        step().getView().findViewById(R.id.Button_SubmitVerifyCode).performClick();
        // After an invalid-code failure and its confirmed dialog, the user stays on the code step
        // and no DONE is sent.
        user.IUserAccountVerificationValidationRequestFailed(Engine.reference("startValidateVerificationRequest"), VerificationResultCode.rcValidateInvalidCode.getCode());
        Engine.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Engine.idle();
        assertTrue(Engine.broadcasts(DONE).isEmpty());
        assertTrue(step() instanceof VerificationCodeFragment);

        code.setText("1111");
        step().getView().findViewById(R.id.Button_SubmitVerifyCode).performClick();
        // A code-not-found failure, once confirmed, sends DONE asking to remove the number and
        // goes back to number entry.
        user.IUserAccountVerificationValidationRequestFailed(Engine.reference("startValidateVerificationRequest"), VerificationResultCode.rcValidateCodeNotFound.getCode());
        Engine.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Engine.idle();
        Intent done = Engine.last(DONE);
        assertTrue(done.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", false));
        assertEquals("+4930999", done.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
        assertTrue(step() instanceof NumberEntryFragment);
    }

    @Test
    public void retrievedSmsStartsTheValidation() {
        user.requestSmsVerification("+4930888");
        user.IUserAccountSmsVerificationRequestSuccess(Engine.reference("startSmsVerificationRequest"), "code: (\\d{4})");
        // The retrieved SMS arrives as a broadcast with the message extra, and the pattern's four
        // digits take 9876, which is then validated with the number.
        Engine.app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code: 9876"));
        Engine.idle();
        assertTrue(Engine.requested("startValidateVerificationRequest +4930888 9876"));
        assertNotNull(host);
    }
}
