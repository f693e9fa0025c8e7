package app.network;

/**
 * The phone's connection, as its code is told to the engine.
 */
public enum NetworkState {
    connectionTypeNoInternet(0),
    connectionTypeWifi(1),
    connectionTypeCellular(2),
    connectionTypeOther(3);

    private final int code;

    NetworkState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
