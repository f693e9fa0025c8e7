package app.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import shared.MobileVoip.MobileApplication;

/**
 * Passes a text message that the SMS retriever picked up to the running SMS verification.
 */
public class SmsRetrievedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) && message != null) {
            MobileApplication.instance.userControl.onSmsTextReceived(message);
        }
    }
}
