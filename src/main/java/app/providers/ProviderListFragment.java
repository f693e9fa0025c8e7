package app.providers;

import android.content.Intent;

import app.control.VoipUserAccount;

import finarea.MobileVoip.ui.fragments.ListScreenFragment;

/**
 * The providers of the account, this application's first; the list is requested when shown and
 * shown when it has been received.
 */
public class ProviderListFragment extends ListScreenFragment {

    @Override
    public void onResume() {
        super.onResume();
        show(getApp().userControl.getProviderEntries(false));
    }

    public void onProviderListState(Intent state) {
        boolean received = state.getIntExtra("finarea.MobileVoip.Value.PROVIDER_LIST_STATE", 0) == VoipUserAccount.ReceiveState.Received.getValue();
        show(received ? getApp().userControl.getProviderEntries(false) : null);
    }
}
