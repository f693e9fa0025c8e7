/*
 * Wraps each listener in a BroadcastReceiver for one action and registers it on the given context.
 * It also keeps the receiver in a list, so unsubscribeAll can unregister every receiver at once
 * and empty the list.
 */
package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * The broadcast receivers of one screen, registered while it is shown and removed together.
 */
public class BroadcastSubscription {

    private final Context context;
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();

    public BroadcastSubscription(Context context) {
        this.context = context;
    }

    public void subscribe(String action, final BroadcastHelper.BroadcastListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.receive(intent);
            }
        };
        // The receiver is not exported, so broadcasts sent by other apps do not reach it. It is
        // added to the list only after it has been registered.
        context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        receivers.add(receiver);
    }

    public void unsubscribeAll() {
        for (BroadcastReceiver receiver : receivers) {
            context.unregisterReceiver(receiver);
        }
        // Clearing the list lets the same object be reused without unregistering a receiver a
        // second time, which would throw.
        receivers.clear();
    }
}
