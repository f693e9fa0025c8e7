package app.providers;

import android.content.Intent;

import finarea.MobileVoip.ui.fragments.ListScreenFragment;

/**
 * The providers of the account, this application's first; the list is requested when shown and
 * refreshed on each change of its state.
 */
public class ProviderListFragment extends ListScreenFragment {

    @Override
    public void onResume() {
        super.onResume();
        show(getApp().userControl.getProviderEntries(false));
    }

    public void onProviderListState(Intent state) {
        show(getApp().userControl.getProviderEntries(false));
    }
}
