package finarea.MobileVoip.ui.fragments.tabcontrol;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import finarea.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.Analytics;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Base of the app's screens: reaches the application and its analytics, and keeps the screen's
 * broadcast receivers registered while it is resumed.
 */
public class BaseFragment extends Fragment {

    protected Analytics mTracker = MobileApplication.instance.getAnalytics();

    private BroadcastSubscription subscription = null;

    public MobileApplication getApp() {
        return MobileApplication.instance;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public Resources getBaseResources() {
        return getResources();
    }

    /**
     * Subclasses subscribe to the broadcasts they handle here.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
    }

    @Override
    public void onResume() {
        super.onResume();
        subscription = new BroadcastSubscription(requireContext());
        registerBroadcastReceivers(subscription);
    }

    @Override
    public void onPause() {
        subscription.unsubscribeAll();
        super.onPause();
    }
}
