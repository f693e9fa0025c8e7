/*
 * Asks the account control for a mobile top-up page as soon as the fragment is created, for the
 * number passed in its arguments, and listens for the answer itself. A received URL is opened
 * through an ACTION_VIEW intent, and a failure shows a long toast. Both callbacks post their work
 * to the activity's UI thread before they touch the screen.
 */
package finarea.MobileVoip.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.control.VoipUserAccount;

import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import keycollect.MobiCalls.R;

/**
 * Mobile top-up of the "phonenumber" argument: the top-up page opens when the engine gives its
 * URL.
 */
public class TopUpFragment extends BaseFragment implements VoipUserAccount.StatusListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the arguments or the key are missing, the number is empty, and the request is still
        // sent.
        String number = getArguments() == null ? "" : getArguments().getString("phonenumber", "");
        getApp().userControl.requestTopUpUrl(this, number);
    }

    @Override
    public void onUrlReceived(final String url) {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    @Override
    public void onFailed() {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.TopUp_Failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
