/*
 * Drives the app the way a launch does: the main screen before and after logging on, the engine
 * controller's start and stop broadcasts, and sign-in of a stored SIP account when a controller
 * starts. The support Engine helper supplies the application, the recorded engine requests and the
 * captured broadcasts, so each check reads what the app emitted rather than its inner fields.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;

import java.util.List;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import finarea.MobileVoip.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import keycollect.MobiCalls.R;

import support.Engine;

/**
 * The program as a user starts it, and the engine's lifecycle that the application drives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainScreenShowsTheCallTypesOnceLoggedOn() {
        Engine.homeNetwork();
        // setup() takes the activity through create, start and resume, so anything requested
        // during startup is recorded before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before logOn the call-type buttons are absent.
        assertNull(activity.findViewById(R.id.fab_voip_type));
        // List equality compares element by element, so the five permissions must be requested in
        // exactly this order.
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        Engine.logOn();

        // ids and labels are parallel arrays: entry i of one belongs to entry i of the other, so
        // fab_sms_type must read "Message".
        int[] ids = { R.id.fab_voip_type, R.id.fab_call_back_type, R.id.fab_local_access_type, R.id.fab_sms_type, R.id.fab_topup_type };
        String[] labels = { "VOIP Call", "Call Back", "Local Access", "Message", "Top Up" };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(labels[i], ((Button) activity.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void engineStartsOnceAndStopsThroughExit() {
        // Broadcasts are kept in order, so entries 0 and 1 are the first two state changes:
        // Starting, then Started.
        List<Intent> states = Engine.broadcasts("finarea.MobileVoip.Value.VCCB_STATE");
        assertEquals(VoipState.Starting.getValue(), states.get(0).getIntExtra("finarea.MobileVoip.Value.CURRENT_STATE", -1));
        assertEquals(VoipState.Started.getValue(), states.get(1).getIntExtra("finarea.MobileVoip.Value.CURRENT_STATE", -1));
        assertEquals(VoipState.Started, Engine.app().voipBaseController.getState());
        // A second start on an already started controller returns false, here with all-null
        // arguments.
        assertFalse(Engine.app().voipBaseController.start(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));

        Engine.app().exit();

        states = Engine.broadcasts("finarea.MobileVoip.Value.VCCB_STATE");
        // Entries 2 and 3 follow the two start states, so exit must produce Stopping then Stopped
        // right after them.
        assertEquals(VoipState.Stopping.getValue(), states.get(2).getIntExtra("finarea.MobileVoip.Value.CURRENT_STATE", -1));
        assertEquals(VoipState.Stopped.getValue(), states.get(3).getIntExtra("finarea.MobileVoip.Value.CURRENT_STATE", -1));
        assertTrue(Engine.requests().contains("Exit"));
        assertFalse(Engine.app().voipBaseController.stop());
    }

    @Test
    public void storedAccountIsSignedInWhenTheEngineStarts() {
        Engine.app().userControl.setSipUserAccount("bob", "pw", "", "", -1, "", 5060);
        // A fresh controller, because the application's own has already started and would refuse
        // start.
        VoipBaseController controller = new VoipBaseController(Engine.app());
        controller.start(null, null, Engine.app().userControl, null, null, Engine.app().userControl,
                null, null, null, null, null, null, null, null, null, null);
        assertTrue(Engine.requests().contains("StartLogin bob"));
        // The state stays Unknown right after the request, since no login answer has been given.
        assertEquals(IUserAccount.UserState.Unknown, Engine.app().userControl.getUserState());
    }
}
