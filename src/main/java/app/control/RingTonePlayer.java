/*
 * Plays call progress tones and the incoming-call ring through the ToneListener callbacks. Short
 * tones go through one lazily made ToneGenerator on the system stream. playTone stops any tone
 * still running, starts the new one and schedules its stop on a Handler, with a shared lock
 * keeping the start, the stop and the timer consistent. Ringing uses the default ringtone,
 * replayed every 500 ms while it is set, plus a repeating vibration, and wraps both in the audio
 * settings' ring mode.
 */
package app.control;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import util.Logger;
import audio.AudioSettings;
import report.ErrorReporter;

public class RingTonePlayer implements ToneListener {

    private ToneGenerator toneGenerator = null;

    private int volume=100;

    private Context context;

    public RingTonePlayer(Context context) {
        this.context = context;

        initToneGenerator();
    }

    /**
     * Creates the generator only when none exists, and returns false only if that creation failed;
     * a later call then tries again. The volume floor of 80 is applied on every call but only
     * affects a new generator. Example: a stored volume of 50 is raised to 80.
     */
    private boolean initToneGenerator()
    {
        boolean ok = true;

        volume = AudioSettings.getInstance().getVolume();
        if (volume < 80) {
            volume = 80;
        }

        if ( toneGenerator == null){
            Logger.debug("TONE", "InitToneGenerator() -> m_iVolume: " + volume + ", audioType: " + AudioSettings.getInstance().getAudioType());
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, volume);

            }
            catch( Exception e)
            {
                String exStr = getClass().getName() + ".InitToneGenerator() > Exception: " + e.toString();

                ErrorReporter.report(exStr);
                ok = false;
                Logger.warn("ToneGenerator", exStr);
            }
        }

        return ok;
    }

    // Tone generator
    private class ToneRequest {
        public int durationMs;
        public int toneType;
        /**
         * Cleared when a newer tone replaces this one, so this request's pending stop timer does
         * nothing.
         */
        public boolean active;

        public ToneRequest(int toneType, int durationMs) {
            this.toneType = toneType;
            this.durationMs = durationMs;
            this.active = true;
        }
    }

    private final Object lock = new Object();
    /**
     * Created on the constructing thread, so delayed stops run on that thread's looper.
     */
    private Handler handler = new Handler();
    private ToneRequest currentTone = null;

    /**
     * Example: startBusy during a ringback stops the ringback and marks its request inactive, so
     * its 2000 ms timer is ignored. It then starts the busy tone and stops it after 3000 ms.
     * Exceptions are only logged.
     */
    private void playTone(int toneType, int durationMs) {
        synchronized (lock) {
            try {
                if (this.currentTone != null) {
                    if(initToneGenerator())
                        toneGenerator.stopTone();
                    currentTone.active = false;
                    currentTone = null;
                }

                final ToneRequest r = new ToneRequest(toneType, durationMs);
                if(initToneGenerator())
                    toneGenerator.startTone(r.toneType);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (r.active) {
                                stopCurrentTone();
                            }
                        }
                    }
                }, r.durationMs);

                this.currentTone = r;
            } catch (Exception e) {
                Logger.warn("ToneGenerator", "Error: " + e.getMessage());
            }
        }
    }

    private void stopCurrentTone() {
        synchronized (lock) {
            if(initToneGenerator())
                toneGenerator.stopTone();
            this.currentTone = null;
        }
    }

    /**
     * Starts a tone with no timer and outside playTone's tracking, so it plays until stopAck or
     * any other tone stop.
     */
    @Override
    public void startAck() {
        if(initToneGenerator())
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
    }

    @Override
    public void stopAck() {
        if(initToneGenerator())
            toneGenerator.stopTone();
    }

    @Override
    public void startRingback() {

        playTone(ToneGenerator.TONE_SUP_CONFIRM, 2000);

    }

    @Override
    public void startBusy() {

        playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000);

    }

    // Ringing
    private Ringtone ringtone = null;
    private Vibrator vibrator = null;

    private Handler ringHandler = new Handler();
    /**
     * Re-posts itself every 500 ms and restarts the ringtone whenever it has ended. It stops
     * re-posting once the ringtone is null, and stopRinging removes any pending post.
     */
    private final Runnable ringLoop = new Runnable() {
        public void run() {
            if (ringtone != null) {
                if (!ringtone.isPlaying()) {
                    ringtone.play();
                }

                ringHandler.postDelayed(ringLoop, 500);
            }
        }
    };

    /**
     * Vibration runs only in normal or vibrate ringer mode, so silent mode skips it.
     */
    @Override
    public void startRinging() {
        AudioSettings.getInstance().enterRingMode(context);

        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int audioMode = manager.getRingerMode();

        if (audioMode == AudioManager.RINGER_MODE_VIBRATE || audioMode == AudioManager.RINGER_MODE_NORMAL) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null) {
                // The pattern waits 500 ms, vibrates 800 ms and pauses 400 ms. Repeat index 1
                // loops the 800/400 part until cancel is called.
                long[] pattern = { 500, 800, 400 };
                vibrator.vibrate(pattern, 1);
            }
        }

        // The ringtone is looked up once and kept for later rings.
        if (this.ringtone == null) {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            if (ringtoneUri != null) {
                this.ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            }
        }

        if (this.ringtone != null) {
            if (!this.ringtone.isPlaying()) {
                this.ringtone.play();
            }

            ringHandler.postDelayed(ringLoop, 500);
        }
    }

    @Override
    public void startAlert() {

        playTone(ToneGenerator.TONE_SUP_ERROR, 2000);

    }

    /**
     * Removes pending loop posts before stopping, so the loop cannot restart the ringtone, then
     * leaves ring mode.
     */
    @Override
    public void stopRinging() {
        if (this.ringtone != null) {

            ringHandler.removeCallbacks(ringLoop);

            if (this.ringtone.isPlaying()) {
                this.ringtone.stop();
            }
        }

        if (vibrator != null) {
            vibrator.cancel();
        }

        AudioSettings.getInstance().exitRingMode(context);
    }

}
