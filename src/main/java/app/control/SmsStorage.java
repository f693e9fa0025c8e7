/*
 * Reads every SMS row from the phone's SMS provider on a new thread per request. It turns each
 * row's address, body and date into an SmsMessage, then passes the whole list and the caller's
 * token to the listener on that same thread.
 */
package app.control;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Date;

import app.telephony.PhoneNumber;
import app.telephony.SmsFetchListener;

/**
 * The phone's text messages, read from its SMS provider.
 */
public class SmsStorage {

    public static class SmsMessage {
        public PhoneNumber number;
        public String text;
        public Date date;

        public SmsMessage(PhoneNumber number, String text, Date date) {
            this.number = number;
            this.text = text;
            this.date = date;
        }
    }

    private final Context context;

    public SmsStorage(Context context) {
        this.context = context;
    }

    /**
     * Reads all messages on a worker thread and hands them to the listener there.
     */
    public void fetchSms(final Object token, final SmsFetchListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<SmsMessage> messages = new ArrayList<>();
                // The columns are requested as address, body, date; the reads by index 0, 1 and 2
                // below depend on that order.
                Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                        new String[] { Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE }, null, null, null);
                // A null cursor leaves the list empty, and the listener is still called with it.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // The provider's date column holds milliseconds since the epoch, which the
                        // Date constructor takes as is.
                        messages.add(new SmsMessage(new PhoneNumber(cursor.getString(0)), cursor.getString(1), new Date(cursor.getLong(2))));
                    }
                    cursor.close();
                }
                listener.onFetchSmsResult(token, messages);
            }
        }).start();
    }
}
