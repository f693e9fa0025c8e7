/*
 * Switches speakerphone and Bluetooth SCO on or off through the system AudioManager, which is
 * fetched from the application on every call. It holds no state of its own.
 */
package audio;

import android.content.Context;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * Where the call's sound goes: speakerphone, and route 0 (earpiece) or 1 (Bluetooth headset).
 */
public class AudioRouter {

    private static final AudioRouter instance = new AudioRouter();

    public static AudioRouter getInstance() {
        return instance;
    }

    private AudioManager audioManager() {
        return (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setSpeakerRouted(boolean speakerOn) {
        audioManager().setSpeakerphoneOn(speakerOn);
    }

    public void setRoute(int route) {
        AudioManager manager = audioManager();
        // Only 1 selects Bluetooth. Any other value, 0 included, turns SCO routing off and stops
        // the SCO connection.
        if (route == 1) {
            // The SCO connection is started before routing is turned on. When stopping, the order
            // is reversed.
            manager.startBluetoothSco();
            manager.setBluetoothScoOn(true);
        } else {
            manager.setBluetoothScoOn(false);
            manager.stopBluetoothSco();
        }
    }
}
