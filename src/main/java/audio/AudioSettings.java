/*
 * Reads the ring stream's volume and switches the audio mode between ringtone and normal. It keeps
 * no state: exitRingMode sets MODE_NORMAL whatever the mode was before enterRingMode.
 */
package audio;

import android.content.Context;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * The ring volume and the audio mode while the phone rings.
 */
public class AudioSettings {

    private static final AudioSettings instance = new AudioSettings();

    public static AudioSettings getInstance() {
        return instance;
    }

    private static AudioManager audioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The ring volume in percent of its maximum.
     */
    public int getVolume() {
        AudioManager manager = audioManager(MobileApplication.instance);
        // Math.max keeps a maximum of zero from dividing by zero. Integer division truncates: a
        // volume of 5 out of 7 gives 500 / 7 = 71.
        return manager.getStreamVolume(AudioManager.STREAM_RING) * 100 / Math.max(1, manager.getStreamMaxVolume(AudioManager.STREAM_RING));
    }

    public int getAudioType() {
        return AudioManager.STREAM_RING;
    }

    public void enterRingMode(Context context) {
        audioManager(context).setMode(AudioManager.MODE_RINGTONE);
    }

    public void exitRingMode(Context context) {
        audioManager(context).setMode(AudioManager.MODE_NORMAL);
    }
}
