package app.control;

/**
 * The tones of a call.
 */
public interface ToneListener {
    void startAck();

    void stopAck();

    void startRingback();

    void startBusy();

    void startRinging();

    void startAlert();

    void stopRinging();
}
