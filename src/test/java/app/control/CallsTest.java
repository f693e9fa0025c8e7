/*
 * Exercises calling on a logged-on main screen: which call-type buttons appear, what each one asks
 * of the engine or the phone, the call screen's lifetime, media routing and quality reports, and
 * the tone player. The @Before method logs on, opens MainActivity and clears recorded tones; the
 * @After method drains CallManager's active-call count, since that singleton outlives a single
 * test. Checks read recorded engine requests, started intents, broadcasts and Robolectric shadows
 * for tones, audio, vibration and wake locks.
 */
package app.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.Media.Media;

import app.contacts.CallTypeItem;
import app.contacts.CallTypeMenu;

import audio.AudioDevice;

import finarea.MobileVoip.ui.activities.BaseActivity;
import finarea.MobileVoip.ui.activities.CallActivity;
import finarea.MobileVoip.ui.activities.MainActivity;
import finarea.MobileVoip.ui.fragments.MessagesFragment;
import finarea.MobileVoip.ui.fragments.TopUpFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

import keycollect.MobiCalls.R;

import support.Engine;

/**
 * Call types, placing calls, the call screen, the media the engine drives and the tones.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * The logged-on main screen shared by the tests and by the cleanup.
     */
    private MainActivity main;

    @Before
    public void loggedOnMainScreen() {
        Engine.homeNetwork();
        Engine.logOn();
        main = Engine.startMain();
        // The shadow keeps played tones statically, so resetting here limits tones() to this test.
        ShadowToneGenerator.reset();
    }

    @After
    public void noCallLeft() {
        // The loop relies on notifyCallCountChanged bringing the count down; if it never did, the
        // cleanup would not return.
        while (CallManager.getInstance().getActiveCallCount() > 0) {
            CallManager.getInstance().notifyCallCountChanged(main);
        }
    }

    /**
     * Types the number into the main screen's field, clicks the call-type button with that id,
     * then idles so posted work runs before the caller asserts.
     */
    private void tap(int callType, String number) {
        main.numberField.setText(number);
        main.findViewById(callType).performClick();
        Engine.idle();
    }

    /**
     * Reduces the played tones to their type codes in play order, so tests compare plain integer
     * lists.
     */
    private static List<Integer> tones() {
        List<Integer> types = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            types.add(tone.type());
        }
        return types;
    }

    private static AudioManager audio() {
        return (AudioManager) Engine.app().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void callTypesFollowTheFlagsAndPermissionsInArrayOrder() {
        // The false and true builds differ in the first icon's tint: with false it carries a
        // CallTypeDark SRC_ATOP filter, with true it carries none.
        ArrayList items = CallTypeMenu.getInstance().buildCallTypeItems(main, false);
        int[] ids = new int[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((CallTypeItem) items.get(i)).getMenuItemId();
        }
        assertArrayEquals(new int[] { R.id.fab_voip_type, R.id.fab_call_back_type, R.id.fab_local_access_type, R.id.fab_sms_type, R.id.fab_topup_type }, ids);
        int dark = main.getColor(R.color.CallTypeDark);
        assertEquals(new PorterDuffColorFilter(dark, PorterDuff.Mode.SRC_ATOP), ((CallTypeItem) items.get(0)).getIcon().getColorFilter());
        assertNull(((CallTypeItem) CallTypeMenu.getInstance().buildCallTypeItems(main, true).get(0)).getIcon().getColorFilter());

        // Turns off only the call_back flag; every other key still reads enabled.
        Engine.app().flagReader = key -> key != ConfigFlagSource.ConfigKey.call_back;
        // The engine refuses the SMS check, so the Message button must vanish through the
        // permission path, not through a flag.
        CJavaVoipCommonCodebaseItf.refused.add("IsSmsAllowed");
        // Rebuilds the buttons so the changed flag and the refusal are applied.
        main.showCallTypes();
        assertNull(main.findViewById(R.id.fab_call_back_type));
        assertNull(main.findViewById(R.id.fab_sms_type));
        // Top Up stays, since neither change concerns it.
        assertTrue(main.findViewById(R.id.fab_topup_type) != null);
    }

    @Test
    public void voipCallOpensTheCallScreenWithRingback() {
        tap(R.id.fab_voip_type, "+4930123456");
        // The typed number reaches the engine unchanged, plus sign included.
        assertTrue(Engine.requested("StartCall +4930123456"));
        Intent call = shadowOf(Engine.app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+4930123456", call.getStringExtra("number"));
        // One tone of type 32, the same type startRingback plays in the tones test.
        assertEquals(List.of(32), tones());
        // The number field is cleared once the call is placed.
        assertEquals("", main.numberField.getText().toString());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("CallTypeVoip")));
    }

    @Test
    public void refusedVoipCallSoundsBusyAndFallsBackToARegularCall() {
        // With the VoIP check refused, the call cannot go through the engine.
        CJavaVoipCommonCodebaseItf.refused.add("IsVoipCallAllowed");
        CallManager.getInstance().startCall("test", R.id.fab_voip_type, "+4930123456", null, main);
        // Type 40 is what startBusy plays in the tones test.
        assertEquals(List.of(40), tones());
        // The fallback is started from the activity passed to startCall, so it is read from main's
        // shadow rather than the application's.
        Intent fallback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, fallback.getAction());
        assertEquals("tel:+4930123456", fallback.getDataString());
    }

    @Test
    public void localAccessDialsTheEnginesNumberAndCallbackAsksTheEngine() {
        // This caller id becomes the first number of the callback request below.
        Engine.app().userControl.setCallerId("+4917099999", true);
        tap(R.id.fab_local_access_type, "+4930123456");
        // Answers the recorded GetAccessNumber request by its reference with result 0; the phone
        // then dials the returned access number, not the typed one.
        Engine.app().callService.ILocalAccessAccessNumberResult(Engine.reference("GetAccessNumber +4930123456"), 0, "+4930800800");
        assertEquals("tel:+4930800800", shadowOf(Engine.app()).getNextStartedActivity().getDataString());

        tap(R.id.fab_call_back_type, "+4930123456");
        // The request pairs the caller id with the dialled number, in that order.
        assertTrue(Engine.requested("StartPhone2Phone +4917099999 +4930123456"));
        // placeIndirectCall takes the same callback path directly and returns true once the
        // request is made.
        assertTrue(CallManager.getInstance().placeIndirectCall("+4930654321", "Eve", main));
        assertTrue(Engine.requested("StartPhone2Phone +4917099999 +4930654321"));
    }

    @Test
    public void messageAndTopUpOpenTheirScreens() {
        tap(R.id.fab_sms_type, "+4930123456");
        MessagesFragment messages = (MessagesFragment) main.getSupportFragmentManager().findFragmentByTag(MessagesFragment.class.getName());
        assertEquals("+4930123456", messages.getArguments().getString("number"));
        assertTrue(messages.getArguments().getBoolean("new"));

        tap(R.id.fab_topup_type, "+4930123456");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(TopUpFragment.class.getName()) != null);
        // The top-up URL arrives asynchronously: the test answers the recorded GetMobileTopUpUrl
        // request by its reference, then idles so the answer reaches the screen and a browsing
        // intent with that URL starts.
        int reference = Engine.reference("GetMobileTopUpUrl +4930123456");
        Engine.app().userControl.IUserAccountGetAutoLoginUrlResult(reference, 0, "https://topup.example/+4930123456");
        Engine.idle();
        assertEquals("https://topup.example/+4930123456", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyNumbersPlaceNothingAndEmergencyNumbersGoToThePhonesOwnCall() {
        // Baseline, so later checks prove no engine request was added.
        int requests = Engine.requests().size();
        tap(R.id.fab_voip_type, "");
        assertNull(shadowOf(Engine.app()).getNextStartedActivity());
        // Without READ_PHONE_STATE the emergency number never reaches the engine and goes to the
        // phone as a tel: intent.
        tap(R.id.fab_voip_type, "112");
        assertEquals(requests, Engine.requests().size());
        assertEquals("tel:112", shadowOf(Engine.app()).getNextStartedActivity().getDataString());
        // Once READ_PHONE_STATE is granted, the same number leaves as an ACTION_CALL intent, again
        // with no engine request.
        shadowOf(Engine.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tap(R.id.fab_voip_type, "112");
        assertEquals(requests, Engine.requests().size());
        Intent emergency = shadowOf(Engine.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, emergency.getAction());
        assertEquals("tel:112", emergency.getDataString());
    }

    @Test
    public void callScreenCountsTheCallHoldsTheScreenAndHangsUp() {
        assertTrue(CallManager.getInstance().placeDirectCall("+4930123456", "Bob", null, main));
        // The call screen is built from the intent placeDirectCall started, so it gets the same
        // extras.
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, shadowOf(Engine.app()).getNextStartedActivity()).setup();
        assertEquals(1, CallManager.getInstance().getActiveCallCount());
        assertTrue(BaseActivity.isCallActive());
        // The active count is also broadcast, carrying 1 as an int extra.
        assertEquals(1, Engine.last("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT").getIntExtra("finarea.MobileVoip.Value.ACTIVE_CALL_COUNT", -1));
        // The call screen holds a wake lock for the call; hanging up must release it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // an alert shows once, on the screen in front
        Engine.app().userControl.showAlertDialog("Title", "Message", null, null);
        Engine.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Finds the hang-up control by its text inside the call screen's content view and clicks
        // it.
        Engine.click((ViewGroup) call.get().findViewById(android.R.id.content), Engine.text(R.string.CallActivity_HangUp));
        assertTrue(Engine.requested("EndCall"));
        assertTrue(call.get().isFinishing());
        assertFalse(lock.isHeld());
        assertEquals(0, CallManager.getInstance().getActiveCallCount());
        // Notifying again at zero leaves the count at zero rather than going below it.
        CallManager.getInstance().notifyCallCountChanged(main);
        assertEquals(0, CallManager.getInstance().getActiveCallCount());
    }

    @Test
    public void muteAndSpeakerButtonsReachTheEngineAndTheRouter() {
        CallManager.getInstance().placeDirectCall("+4930123456", "Bob", null, main);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(Engine.app()).getNextStartedActivity()).setup().get();
        ViewGroup screen = call.findViewById(android.R.id.content);
        // Both controls toggle: the first click turns each on, and the second Mute click turns
        // muting off again.
        Engine.click(screen, Engine.text(R.string.CallActivity_Mute));
        Engine.click(screen, Engine.text(R.string.CallActivity_Speaker));
        assertTrue(Media.getInstance().IsMicrophoneMuted());
        assertTrue(audio().isSpeakerphoneOn());
        Engine.click(screen, Engine.text(R.string.CallActivity_Mute));
        assertFalse(Media.getInstance().IsMicrophoneMuted());
    }

    @Test
    public void audioMethodRoutesAndReappliesTheCallsChoices() {
        MediaController media = Engine.app().mediaController;
        // Records the call's speaker choice; the speakerphone is then switched off directly on the
        // AudioManager, bypassing the controller.
        media.setSpeakerOn(true);
        audio().setSpeakerphoneOn(false);
        // Method 2 turns Bluetooth SCO on and reapplies the recorded speaker choice, so the
        // speakerphone is on again.
        media.IMediaAudioMethodSwitched(2);
        assertTrue(audio().isBluetoothScoOn());
        assertTrue(audio().isSpeakerphoneOn());
        media.IMediaAudioMethodSwitched(1);
        assertFalse(audio().isBluetoothScoOn());
        // Each of the two switches sends one route-audio broadcast.
        assertEquals(2, Engine.broadcasts("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST").size());
    }

    @Test
    public void streamsStartOnlyWithTheMicrophonePermission() {
        MediaController media = Engine.app().mediaController;
        // Without RECORD_AUDIO the start request leaves the device idle; the same arguments are
        // used both times, so only the permission differs.
        shadowOf(Engine.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        media.IMediaStartMicrophoneAndSpeaker(16000, 16000, true);
        assertFalse(AudioDevice.getInstance().isStreaming());
        shadowOf(Engine.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        media.IMediaStartMicrophoneAndSpeaker(16000, 16000, true);
        assertTrue(AudioDevice.getInstance().isStreaming());
        media.IMediaStopMicrophoneAndSpeaker();
        assertFalse(AudioDevice.getInstance().isStreaming());
    }

    @Test
    public void playoutQualityIsBroadcastInBuckets() {
        MediaController media = Engine.app().mediaController;
        // A quality of 2 while not on Wi-Fi asks the user to switch to Wi-Fi.
        media.IMediaStreamPlayoutQuality(2);
        assertEquals(Engine.text(R.string.AppMediaControl_AskToSwitchToWifi), Engine.last("finerae.MobileVoip.BroadcastId.QUALITY").getStringExtra("finarea.MobileVoip.Value.CALL_QUALITY_STRING"));
        // Replaces the network info with one that always reports Wi-Fi, so the later values map to
        // quality texts instead of that request.
        media.setNetworkInfo(new NetworkInfo(Engine.app()) {
            @Override
            public synchronized app.network.NetworkState getConnectionState() {
                return app.network.NetworkState.connectionTypeWifi;
            }
        });
        // Sample buckets: 4 gives poor call quality, 6 fair network quality and 10 excellent call
        // quality.
        media.IMediaStreamPlayoutQuality(4);
        assertEquals(Engine.text(R.string.AppMediaControl_CallQualityPoor), Engine.last("finerae.MobileVoip.BroadcastId.QUALITY").getStringExtra("finarea.MobileVoip.Value.CALL_QUALITY_STRING"));
        media.IMediaStreamPlayoutQuality(6);
        assertEquals(Engine.text(R.string.AppMediaControl_NetworkQualityFair), Engine.last("finerae.MobileVoip.BroadcastId.QUALITY").getStringExtra("finarea.MobileVoip.Value.NETWORK_QUALITY_STRING"));
        media.IMediaStreamPlayoutQuality(10);
        assertEquals(Engine.text(R.string.AppMediaControl_CallQualityExcellent), Engine.last("finerae.MobileVoip.BroadcastId.QUALITY").getStringExtra("finarea.MobileVoip.Value.CALL_QUALITY_STRING"));
        // -1 falls outside the buckets: the network text is unknown, the call text is empty and
        // the int extra carries -1.
        media.IMediaStreamPlayoutQuality(-1);
        Intent unknown = Engine.last("finerae.MobileVoip.BroadcastId.QUALITY");
        assertEquals(Engine.text(R.string.AppMediaControl_NetworkQualityUnknown), unknown.getStringExtra("finarea.MobileVoip.Value.NETWORK_QUALITY_STRING"));
        assertEquals("", unknown.getStringExtra("finarea.MobileVoip.Value.CALL_QUALITY_STRING"));
        assertEquals(-1, unknown.getIntExtra("finarea.MobileVoip.Value.QUALITY_INT", 0));
    }

    @Test
    public void measurementHistoryKeepsTheLastTen() {
        // The double cast views the typed history as a plain list so strings can be added; the
        // size cap belongs to the list itself.
        List<Object> history = (List<Object>) (Object) Engine.app().mediaController.measurements;
        for (int i = 1; i <= 12; i++) {
            history.add("m" + i);
        }
        // Twelve adds leave ten, m1 and m2 dropped from the front, so the oldest entry left is m3.
        assertEquals(10, history.size());
        assertEquals("m3", history.get(0));
    }

    @Test
    public void tonesPlayTheirTypesAndRingingVibratesUntilStopped() {
        RingTonePlayer player = Engine.app().ringTonePlayer;
        player.startRingback();
        // Advances the main looper by one second before the other tones start.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        player.startBusy();
        player.startAlert();
        player.startAck();
        player.stopAck();
        // stopAck adds no tone, so four starts give four types in play order.
        assertEquals(List.of(32, 40, 21, 35), tones());

        Vibrator vibrator = (Vibrator) Engine.app().getSystemService(Context.VIBRATOR_SERVICE);
        player.startRinging();
        assertTrue(shadowOf(vibrator).isVibrating());
        // Vibration pattern in milliseconds; ringing also switches the audio mode to ringtone
        // until it stops.
        assertArrayEquals(new long[] { 500, 800, 400 }, shadowOf(vibrator).getPattern());
        assertEquals(AudioManager.MODE_RINGTONE, audio().getMode());
        player.stopRinging();
        assertTrue(shadowOf(vibrator).isCancelled());
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());

        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // A new player made after the ringer is silenced; its ringing must not vibrate.
        RingTonePlayer silent = new RingTonePlayer(Engine.app());
        // Clears the earlier vibration so isVibrating reflects only the silent player.
        shadowOf(vibrator).reset();
        silent.startRinging();
        assertFalse(shadowOf(vibrator).isVibrating());
        silent.stopRinging();
    }
}
