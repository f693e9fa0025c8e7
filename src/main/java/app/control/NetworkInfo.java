package app.control;

import android.content.Context;
import android.net.ConnectivityManager;

import app.network.NetworkState;

/**
 * The kind of connection the phone has, read from the ConnectivityManager each time it is asked
 * for.
 */
public class NetworkInfo {

    private final ConnectivityManager connectivityManager;
    private NetworkState state;
    private String cellularType = "";

    public NetworkInfo(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        restartConnectivityCheck();
    }

    public synchronized NetworkState getConnectionState() {
        restartConnectivityCheck();
        return state;
    }

    /**
     * The mobile network's type name (e.g. "LTE"), empty when not on a mobile network.
     */
    public synchronized String getNativeCellularNetworkType() {
        restartConnectivityCheck();
        return cellularType;
    }

    public synchronized void restartConnectivityCheck() {
        android.net.NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        cellularType = "";
        if (active == null || !active.isConnected()) {
            state = NetworkState.connectionTypeNoInternet;
        } else if (active.getType() == ConnectivityManager.TYPE_WIFI) {
            state = NetworkState.connectionTypeWifi;
        } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
            state = NetworkState.connectionTypeCellular;
            cellularType = active.getSubtypeName() == null ? "" : active.getSubtypeName();
        } else {
            state = NetworkState.connectionTypeOther;
        }
    }
}
