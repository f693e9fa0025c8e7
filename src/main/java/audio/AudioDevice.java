/*
 * Keeps one shared microphone recorder and one voice-call player, both mono 16-bit PCM.
 * startStream opens and starts them together, and stopStream stops and releases them together. All
 * three methods synchronize on the single instance, so starting, stopping and checking cannot
 * interleave.
 */
package audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * The call's audio streams: the microphone and the earpiece, at the engine's sample rates.
 */
public class AudioDevice {

    private static final AudioDevice instance = new AudioDevice();

    private AudioRecord microphone = null;
    private AudioTrack speaker = null;

    public static AudioDevice getInstance() {
        return instance;
    }

    public synchronized void startStream(int micSampleRate, int speakerSampleRate, Context context) {
        // Releases any earlier pair first, so starting twice does not leave the old recorder and
        // player open.
        stopStream();
        // The buffer size is the platform's minimum for this rate, channel and encoding. The
        // player below uses the same rule.
        microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, micSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(micSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, speakerSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(speakerSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        microphone.startRecording();
        speaker.play();
    }

    public synchronized boolean isStreaming() {
        // Only the microphone is checked. startStream always sets both fields and stopStream
        // clears both.
        return microphone != null;
    }

    public synchronized void stopStream() {
        if (microphone != null) {
            microphone.stop();
            microphone.release();
            microphone = null;
        }
        if (speaker != null) {
            speaker.stop();
            speaker.release();
            speaker = null;
        }
    }
}
