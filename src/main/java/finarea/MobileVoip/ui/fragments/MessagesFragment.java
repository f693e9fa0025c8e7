package finarea.MobileVoip.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.control.SmsConversationLoader;
import app.telephony.PhoneNumber;

/**
 * The SMS conversations, newest first, each with its contact's name (or number) and last
 * message. A "number" argument shows only that number's conversations.
 */
public class MessagesFragment extends ListScreenFragment implements SmsConversationLoader.ResultCallback {

    private SmsConversationLoader loader;
    private ArrayList<PhoneNumber> numbers = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loader = new SmsConversationLoader(getApp().smsStore);
        if (getArguments() != null && getArguments().getString("number", "").length() > 0) {
            numbers = new ArrayList<>();
            numbers.add(new PhoneNumber(getArguments().getString("number")));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showConversations(loader.getFilteredConversations(this, this, numbers));
    }

    /**
     * Runs on the loader's thread while the result is still resolved, so the filter is applied
     * to the same result before it is shown.
     */
    @Override
    public void onResult(Object token, boolean succeeded, ArrayList result) {
        final ArrayList conversations = numbers == null ? result : loader.getFilteredConversations(token, this, numbers);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConversations(conversations);
                }
            });
        }
    }

    private void showConversations(ArrayList conversations) {
        ArrayList<String> lines = new ArrayList<>();
        if (conversations != null) {
            for (Object item : conversations) {
                SmsConversationLoader.Conversation conversation = (SmsConversationLoader.Conversation) item;
                lines.add(conversation.getDisplayName() + ": " + conversation.getLastMessage().text);
            }
        }
        show(lines);
    }
}
