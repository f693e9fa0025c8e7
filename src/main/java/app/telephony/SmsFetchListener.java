package app.telephony;

import java.util.ArrayList;

/**
 * Progress and result of reading the phone's text messages.
 */
public interface SmsFetchListener {
    void onIndexChanged(Object token, int index);

    void onStateChanged(Object token, boolean running);

    void onItemSaved(Object token, boolean succeeded, long newIndex);

    void onFetchSmsResult(Object token, ArrayList result);
}
