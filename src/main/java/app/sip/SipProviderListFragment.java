package app.sip;

import java.util.Arrays;

import finarea.MobileVoip.ui.fragments.ListScreenFragment;

/**
 * The SIP providers the engine offers; shown when the list arrives.
 */
public class SipProviderListFragment extends ListScreenFragment {

    @Override
    public void onResume() {
        super.onResume();
        onSipProvidersChanged();
    }

    public void onSipProvidersChanged() {
        String[] providers = getApp().userControl.getSipProviders();
        show(providers == null ? null : Arrays.asList(providers));
    }
}
