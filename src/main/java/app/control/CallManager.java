/*
 * Routes the app's outgoing calls and keeps a count of active calls. startCall, placeDirectCall
 * and placeIndirectCall record the calling activity in a static field and hand the number to the
 * application's call service. startCall instead sends emergency numbers to the phone's own dialer.
 * stopCall later tears down both the given activity and that recorded one. A static counter is
 * raised by incrementCallCount and lowered on each release, and each update is broadcast as an
 * intent. setScreenWakeLock keeps one shared proximity wake lock that it acquires or releases on
 * request.
 */
package app.control;

import JavaVoipCommonCodebaseItf.CLock;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import androidx.core.content.ContextCompat;

import app.contacts.CallUiController;
import finarea.MobileVoip.application.MobileVoipApplication;
import finarea.MobileVoip.ui.activities.BaseActivity;
import finarea.MobileVoip.ui.activities.CallActivity;

import keycollect.MobiCalls.R;

import shared.MobileVoip.MobileApplication;
import util.BatchScope;
import util.Logger;

public class CallManager {
    private static CallManager instance = null;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static CallManager getInstance() {
        if(instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    protected CallManager() {
        // Exists only to defeat instantiation.
    }

    /**
     * Holds the activity that most recently started or placed a call. stopCall releases it as
     * well, and notifyCallCountChanged broadcasts through it, so no count broadcast goes out while
     * it is null.
     */
    static private BaseActivity currentActivity;

    /**
     * Both are created once, from the first activity passed to setScreenWakeLock, and then shared
     * by all later calls.
     */
    private static PowerManager powerManager = null;
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Tears down one call activity while holding the shared CLock and inside a BatchScope; the
     * finally block ends both even if a step throws. The steps run in this order: leave the
     * foreground (removing its notification), free the service holder's resources, close the call
     * UI, then lower the active call count.
     */
    private void releaseActivity(BaseActivity callActivity) {
        CLock.getInstance().myLock();
        BatchScope.begin();

        try {

            if( callActivity != null && callActivity.getServiceHolder().isServiceForeground()) {
                callActivity.getServiceHolder().getForegroundService().stopForeground(true);
            }

            if(callActivity != null) {
                callActivity.getServiceHolder().releaseResources();
            }

            // Only a CallActivity has a call UI to finish; other BaseActivity types skip this
            // step.
            if(callActivity != null && callActivity instanceof CallActivity) {
                ((CallActivity) callActivity).finishCallUi();
            }
            // Runs on every release, so a stopCall that releases two activities lowers the count
            // twice.
            notifyCallCountChanged(callActivity);
        }
        finally {
            BatchScope.end();
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Nothing escapes this method: any Throwable is only logged, including one from unboxing a
     * null keepScreenOn or from the constant lookup.
     */
    public void setScreenWakeLock(BaseActivity callActivity, Boolean keepScreenOn) {
        try {

            // The level is read by reflection; if the constant cannot be found, control jumps to
            // the catch and no wake lock is made.
            int wakeLockLevel = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);

            if(powerManager == null) {
                powerManager = (PowerManager) callActivity.getSystemService(Context.POWER_SERVICE);
            }

            if(wakeLock == null && powerManager != null) {
                String tag = callActivity.getResources().getString(R.string.hello);
                if(tag == null || tag.isEmpty()) {
                    tag = getClass().getName();
                }
                wakeLock = powerManager.newWakeLock(wakeLockLevel, tag);
            }

            if(wakeLock != null && powerManager != null) {
                // The isHeld checks make repeated calls with the same flag harmless: a second
                // acquire or a release of an unheld lock is skipped.
                if (keepScreenOn) {
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } else {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        }
        catch( Throwable e) {
            Logger.error("MobileVoip", "", e);
        }
    }

    /**
     * Stores the activity as current before handing off, so a later stopCall can release it. The
     * result is whatever the call service's startDirect returns.
     */
    public boolean placeDirectCall(String phoneNumber, String name, String photo, BaseActivity callActivity) {
        MobileApplication app = (MobileVoipApplication)callActivity.getApplication();
        currentActivity = callActivity;

        return app.callService.startDirect(callActivity, phoneNumber, name, photo);
    }

    /**
     * Same pattern as placeDirectCall: the activity is recorded first, and the call service's
     * startIndirect result is returned unchanged.
     */
    public boolean placeIndirectCall(String phoneNumber, String name, BaseActivity callActivity) {
        MobileApplication app = (MobileVoipApplication)callActivity.getApplication();
        currentActivity = callActivity;

        return app.callService.startIndirect(phoneNumber, name, callActivity);
    }
    /**
     * Releases the given activity, then the recorded current one if it is a different object.
     * Example: with a count of 2, stopCall(A) while B is current releases both and brings the
     * count to 0; if A is current, only one release runs and the count drops to 1.
     */
    public void stopCall(BaseActivity callActivity) {

        Logger.debug("CALLCONTROL", "@@@@@@@@@@@@@ StopCallActivity @@@@@@" + callActivity + "(" + currentActivity + ")");

        if(callActivity != null) {
            releaseActivity(callActivity);
        }
        if(currentActivity != null && currentActivity != callActivity) {
            releaseActivity(currentActivity);
        }
    }

    /**
     * Lowers the count by one but never below zero, so from 0 it stays 0. It broadcasts the new
     * value through the recorded current activity, not the argument; with no current activity the
     * count still changes but nothing is sent.
     */
    public void notifyCallCountChanged(BaseActivity callActivity) {

        if (activeCallCount > 0)
        {
            --activeCallCount;
        }

        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("finarea.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        Logger.debug("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");

        if(currentActivity != null) {
            currentActivity.sendBroadcast(intent);
        }
    }

    /**
     * Shared by all callers of the class. Only incrementCallCount raises it and only
     * notifyCallCountChanged lowers it.
     */
    private static int activeCallCount = 0;

    public int getActiveCallCount() {
        return activeCallCount;
    }

    /**
     * Raises the count and broadcasts it through the given activity, which must not be null.
     * Example: from 0 this sends 1, and one later release sends 0.
     */
    public void incrementCallCount(BaseActivity callActivity) {

        ++activeCallCount;

        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("finarea.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        Logger.debug("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");
        callActivity.sendBroadcast(intent);

    }

    // Starts call
    public void startCall(String source, int callType, String phoneNumber, String name, BaseActivity callActivity) {
        // callType is matched against the IDs of the call-type buttons. A non-empty number with an
        // ID outside the five cases only resets the call UI controller.
        MobileApplication app = (MobileVoipApplication)callActivity.getApplication();
        // Recorded before the permission check, so both that check and any later stopCall use this
        // activity.
        currentActivity = callActivity;

        // A missing READ_PHONE_STATE permission is only logged; the call still goes ahead below.
        // Emergency numbers, with or without it, are handed to the phone's own call and return
        // before any VoIP call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && currentActivity != null
                && ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            Logger.warn("PERMISSION", "[" + getClass().getName() + "] startCall() -> We've not been granted the READ_PHONE_STATE permission");
        }
        if (PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
            // Emergency numbers are placed by the phone's own call.
            Intent emergencyCallIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + phoneNumber));
            callActivity.startActivity(emergencyCallIntent);

            return;
        }

        // An empty number falls through silently: there is no call, no navigation and no analytics
        // event.
        if (phoneNumber.length() > 0) {

            // The reset runs for every call type, including SMS and top-up, which only navigate.
            CallUiController.getInstance().reset();

            switch (callType) {
                case R.id.fab_voip_type:    // VOIP

                    // If the VoIP start reports failure, the activity's fallback is tried with the
                    // same arguments. The analytics event below is recorded either way.
                    if (!app.callService.startVoip(callType, phoneNumber, name)) {

                        // Regular call back
                        callActivity.startCallFallback(callType, phoneNumber, name);
                    }

                    // Each branch records one click (value 1), passing the caller's source, a
                    // per-type action string and the shared total-clicks label.
                    app.getAnalytics().
                            trackEvent(source, callActivity.getResources().
                                    getString(R.string.AnalyticsEventAction_CallTypeVoip), callActivity.getResources().
                                            getString(R.string.AnalyticsEventLabel_TotalClicks),1L);

                    break;

                case R.id.fab_local_access_type:    // Local access

                    app.callService.startLocalAccess(callActivity, phoneNumber, name);

                    app.getAnalytics().
                            trackEvent(source, callActivity.getResources().
                                    getString(R.string.AnalyticsEventAction_CallTypeLocalAccess), callActivity.getResources().
                                            getString(R.string.AnalyticsEventLabel_TotalClicks),1L);

                    break;

                case R.id.fab_call_back_type:    // Regular call back

                    app.callService.startCallBack(callActivity, phoneNumber, name);

                    app.getAnalytics().
                            trackEvent(source, callActivity.getResources().
                                    getString(R.string.AnalyticsEventAction_CallTypeCallBack), callActivity.getResources().
                                            getString(R.string.AnalyticsEventLabel_TotalClicks),1L);

                    break;

                case R.id.fab_sms_type:    // SMS
                    final Bundle bundle = new Bundle();

                    bundle.putBoolean("new", true);
                    bundle.putString("number", phoneNumber);
                    // A null name is sent as an empty string, so the messages screen always gets
                    // the name key.
                    bundle.putString("name", name != null ? name : "");
                    callActivity.navigateTo(R.id.nav_messages, bundle);

                    app.getAnalytics().
                            trackEvent(source, callActivity.getResources().
                                    getString(R.string.AnalyticsEventAction_CallTypeMessage), callActivity.getResources().
                                            getString(R.string.AnalyticsEventLabel_TotalClicks),1L);

                    break;

                case R.id.fab_topup_type:    // Topup
                    final Bundle params = new Bundle();

                    // Unlike the SMS bundle, the number goes under the key phonenumber and no name
                    // is passed.
                    params.putString("phonenumber", phoneNumber);
                    callActivity.navigateTo(R.id.nav_topup, params);

                    app.getAnalytics().
                            trackEvent(source, callActivity.getResources().
                                    getString(R.string.AnalyticsEventAction_CallTypeTopUp), callActivity.getResources().
                                            getString(R.string.AnalyticsEventLabel_TotalClicks),1L);

                    break;
            }
        }
    }

}
