package app.control;

/**
 * Lifecycle of the common codebase, broadcast as its value.
 */
public enum VoipState {
    Unstarted(0),
    Starting(1),
    Started(2),
    Stopping(3),
    Stopped(4);

    private final int value;

    VoipState(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
