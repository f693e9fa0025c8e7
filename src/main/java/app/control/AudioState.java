package app.control;

/**
 * The speaker and mute choices of the running call.
 */
public class AudioState {
    public boolean speakerOn = false;
    public boolean micMuted = false;
}
