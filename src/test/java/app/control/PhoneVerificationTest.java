/*
 * Drives the verification requests of AppUserControl by calling its callback methods directly,
 * with the references that Engine reports for the started requests. Results are then checked
 * through the request objects, the shared preferences the control writes, and the broadcasts and
 * alert dialogs that Engine records. Each test starts one or more requests, answers them with a
 * success or failure callback, and inspects what the control stored, sent or offered for a retry.
 * All tests use the one AppUserControl reached through Engine.app().
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import JavaVoipCommonCodebaseItf.UserAccount.VerificationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Engine;

/**
 * Phone verification requests of the account control: each request goes to the engine, and the
 * engine's result is stored, broadcast or offered for a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

    /**
     * These actions and extra keys must match the ones the control sends, because the tests filter
     * Engine's recorded broadcasts by these exact strings.
     */
    private static final String REQUEST_UPDATE = "finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
    private static final String VALIDATION_UPDATE = "finarea.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
    private static final String ALERT = "finarea.MobileApplication.Value.ALERTDIALOG";

    private final AppUserControl user = Engine.app().userControl;

    /**
     * The alert broadcast carries only an id in an int extra, and the content is then fetched from
     * the control by that id; -1 is used if the extra is missing.
     */
    private VoipUserAccount.AlertContent lastAlert() {
        return user.getAlert(Engine.last(ALERT).getIntExtra("finarea.MobileApplication.Value.ALERTDIALOG_ID", -1));
    }

    /**
     * Opens the preferences the control writes, by file name and in private mode, so that the
     * tests can read what it stored.
     */
    private SharedPreferences prefs(String name) {
        return Engine.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void autoVerificationSuccessIsBroadcastWithTheNumber() {
        VoipUserAccount.PhoneVerification request = user.requestAutoVerification();
        int reference = Engine.reference("startAutoVerificationRequest");
        // A success whose reference is one higher than the started request's must be ignored, so
        // the request stays unverified; only the matching reference verifies it.
        user.IUserAccountAutoVerificationRequestSuccess(reference + 1, "+4930999");
        assertFalse(request.isVerified());

        user.IUserAccountAutoVerificationRequestSuccess(reference, "+4930555");
        assertTrue(request.isVerified());
        // The broadcast carries the number given in the callback, which differs from the ignored
        // call's number above.
        assertEquals("+4930555", Engine.last(REQUEST_UPDATE).getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
    }

    @Test
    public void callEndVerificationStoresItsResultAndAddsTheNumber() {
        user.requestCallEndVerification("+4930555");
        // The reference is looked up by the request text with its number, so the callback answers
        // that call-end request.
        user.IUserAccountCallEndAutoVerificationRequestSuccess(Engine.reference("startCallEndAutoVerificationRequest +4930555"), "+4930555");
        // A success is kept under autoverify_prefs with Available set, the rcSuccess code and the
        // number, and the number then also appears among the menu items.
        SharedPreferences stored = prefs("autoverify_prefs");
        assertTrue(stored.getBoolean("Available", false));
        assertEquals(VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess.getCode(), stored.getInt("ResultCode", -1));
        assertEquals("+4930555", stored.getString("AutoVerifyNumber", ""));
        assertTrue(user.FillMenuItems().contains("+4930555"));
        assertEquals("+4930555", Engine.last(REQUEST_UPDATE).getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
    }

    @Test
    public void capacityFailuresAreBroadcastAtOnceWithAnOkDialog() {
        user.requestCallEndVerification("+4930555");
        user.IUserAccountCallEndAutoVerificationRequestFailed(Engine.reference("startCallEndAutoVerificationRequest"), "+4930555",
                VoipUserAccount.PhoneVerification.VerificationResultCode.rcAutoverifyNoFreeLinenumber.getCode());
        // The broadcast and the stored result must both carry the numeric code that the failure
        // was sent with. Such a capacity failure is broadcast at once, its alert has only an OK
        // button, it is stored with Success false, and the number is not added to the menu.
        assertEquals(20001, Engine.last(REQUEST_UPDATE).getIntExtra("finarea.MobileVoip.Value.VERIFICATION_RESULT_CODE", -1));
        assertEquals("OK", lastAlert().positiveButton.label);
        assertEquals(20001, prefs("autoverify_prefs").getInt("ResultCode", -1));
        assertFalse(prefs("autoverify_prefs").getBoolean("Success", true));
        assertFalse(user.FillMenuItems().contains("+4930555"));
    }

    @Test
    public void otherFailuresWaitForRetryAndVelocityFailuresHaveNoDialog() {
        user.requestNarratorVerification("+4930777");
        // A no-answer failure of the narrator request sends no update at first; it raises an alert
        // with the matching error text, and only the positive button then broadcasts the failure.
        user.IUserAccountNarratorVerificationRequestFailed(Engine.reference("startNarratorVerificationRequest +4930777"), "+4930777",
                VoipUserAccount.PhoneVerification.VerificationResultCode.rcNarratorNoAnswer.getCode());
        assertTrue(Engine.broadcasts(REQUEST_UPDATE).isEmpty());
        VoipUserAccount.AlertContent retry = lastAlert();
        assertEquals(Engine.text(keycollect.MobiCalls.R.string.PhoneNumbersActivity_Errorcode_rcNarratorNoAnswer), retry.message);
        // The listener is called with a null dialog and index 0, so this passes only if it uses
        // neither argument.
        retry.positiveButton.listener.onClick(null, 0);
        Intent failure = Engine.last(REQUEST_UPDATE);
        // The failure sent by the button is marked for retry and names the number, so the screen
        // can offer the same number again.
        assertTrue(failure.getBooleanExtra("finarea.MobileVoip.Value.VERIFICATION_RETRY", false));
        assertEquals("+4930777", failure.getStringExtra("finarea.MobileVoip.Value.VERIFICATION_PHONENR"));

        // The number of alerts is counted first, so the check below proves that the velocity
        // failure added no alert.
        int alerts = Engine.broadcasts(ALERT).size();
        user.requestSmsVerification("+4930888");
        user.IUserAccountSmsVerificationRequestFailed(Engine.reference("startSmsVerificationRequest"), "+4930888",
                VoipUserAccount.PhoneVerification.VerificationResultCode.rcAccountUsernameVelocityExceeded.getCode());
        // Two updates are expected: the retry broadcast above, plus the velocity failure, which is
        // broadcast at once without a dialog.
        assertEquals(2, Engine.broadcasts(REQUEST_UPDATE).size());
        assertEquals(alerts, Engine.broadcasts(ALERT).size());
    }

    @Test
    public void smsCodeIsTakenWithTheEnginesPatternAndValidated() {
        user.requestSmsVerification("+4930888");
        // The text arrives before the pattern, so the control must keep it until the success
        // callback delivers the pattern. The group (\d+) then takes 4821 from "Your code 4821",
        // and 4821 goes with the number into the validation request.
        user.onSmsTextReceived("Your code 4821");
        user.IUserAccountSmsVerificationRequestSuccess(Engine.reference("startSmsVerificationRequest +4930888"), "code (\\d+)");
        assertTrue(Engine.requested("startValidateVerificationRequest +4930888 4821"));

        // A validation success marks the validate request as verified and sends the number in the
        // validation update.
        user.IUserAccountVerificationValidationRequestSuccess(Engine.reference("startValidateVerificationRequest"));
        assertTrue(user.getValidateRequest().isVerified());
        assertEquals("+4930888", Engine.last(VALIDATION_UPDATE).getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
    }

    @Test
    public void textWithoutTheCodeStartsNoValidation() {
        user.requestSmsVerification("+4930888");
        user.IUserAccountSmsVerificationRequestSuccess(Engine.reference("startSmsVerificationRequest"), "code (\\d+)");
        // Neither text contains "code " followed by digits, so neither the plain text nor the one
        // with a stray bracket may start a validation.
        user.onSmsTextReceived("Hello");
        user.onSmsTextReceived("no group (");
        assertFalse(Engine.requested("startValidateVerificationRequest"));
    }

    @Test
    public void newRequestCancelsTheRunningOne() {
        user.requestNarratorVerification("+4930777");
        int narrator = Engine.reference("startNarratorVerificationRequest");
        // A request with a code starts a validation for the number with 1234, as the lookup below
        // shows. The cancel must then stop both the narrator request and that validation, each by
        // its own reference.
        user.requestPhoneVerification("+4930777", "1234");
        user.requestCancelAutoVerification("+4930777");
        assertTrue(Engine.requested("cancelNarratorVerificationRequest " + narrator));
        assertTrue(Engine.requested("cancelValidateVerificationRequest " + Engine.reference("startValidateVerificationRequest +4930777 1234")));

        user.IUserAccountCancelAutoVerificationRequestSuccess(Engine.reference("startCancelAutoVerificationRequest +4930777"));
        // Only the cancel success sends an update, so exactly one is recorded in all.
        assertEquals(1, Engine.broadcasts(REQUEST_UPDATE).size());
    }

    @Test
    public void allowedTypesAndAnonymousCallerIdAreStored() {
        user.requestAllowedVerificationTypes("+4930555");
        // Of the three types passed, the stored preferences hold tpSms as true and tpCall as
        // false, and no tpUnknown key is written; a single broadcast reports the change.
        user.IUserAccountGetAllowedVerificationTypesRequestSuccess(Engine.reference("startGetAllowedVerificationTypesRequest"), 3,
                new VerificationType[] { new VerificationType(1, true), new VerificationType(2, false), new VerificationType(0, true) });
        SharedPreferences types = prefs("allowed_types");
        assertTrue(types.getBoolean("tpSms", false));
        assertFalse(types.getBoolean("tpCall", true));
        assertFalse(types.contains("tpUnknown"));
        assertEquals(1, Engine.broadcasts("finarea.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED").size());

        user.requestAllowedAnonymousCallerId();
        user.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(Engine.reference("startGetAllowedAnonymousCallerIdRequest"), true);
        // The anonymous caller-ID answer is stored in its own preferences and sends no
        // verification update.
        assertTrue(prefs("anonymous_callerid").getBoolean("Allowed", false));
        assertTrue(Engine.broadcasts(REQUEST_UPDATE).isEmpty());
    }

    @Test
    public void smsRetrieverFailsWithoutPlayServices() {
        // Without Play services under Robolectric, the retriever start must not lead to an SMS
        // verification request; idle runs the queued work first, so the check sees its outcome.
        user.startSmsRetriever("+4930888");
        Engine.idle();
        assertFalse(Engine.requested("startSmsVerificationRequest"));
    }
}
