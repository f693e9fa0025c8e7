package app.control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import shared.MobileVoip.MobileApplication;

/**
 * Automatic caller-ID verification: the user calls the number the engine gave, and when that
 * call has ended the engine is asked to check it.
 */
public class VerificationControl {

    private final Context context;
    private final TelephonyManager telephonyManager;
    private PhoneStateListener listener = null;

    public VerificationControl(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Only the latest request's call is watched: a new request replaces the previous listener.
     */
    public void requestVerification(final String number) {
        if (listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        listener = new PhoneStateListener() {
            private boolean offHook = false;

            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    offHook = true;
                } else if (state == TelephonyManager.CALL_STATE_IDLE && offHook) {
                    offHook = false;
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                    MobileApplication.instance.userControl.requestCallEndVerification(number);
                }
            }
        };
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
