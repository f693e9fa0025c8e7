package shared.MobileVoip;

import android.content.Intent;

public class BroadcastHelper {

    /**
     * Receives the broadcasts of one action, see BroadcastSubscription.
     */
    public interface BroadcastListener {
        void receive(Intent intent);
    }
}
