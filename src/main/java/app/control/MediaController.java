/*
 * Handles the VoIP engine's media callbacks on Android. It starts and stops the audio stream,
 * re-applies the user's speaker and mute choices when audio is routed, picks a route, and turns a
 * playout quality score into text for the UI. audioState holds the speaker and mute flags that the
 * toggles and setters change and that the routing callbacks re-apply. audioRouted links the
 * method-switch callback to a later stream start. Results reach the UI as broadcast intents, so
 * setContext must be called before any callback that broadcasts, and setNetworkInfo before a poor
 * quality score arrives.
 */
package app.control;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Media.IMedia;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import keycollect.MobiCalls.R;

import shared.MobileVoip.MobileApplication;
import util.BatchScope;
import util.Logger;
import audio.AudioDevice;
import audio.AudioRouter;

public class MediaController implements IMedia {

    MeasurementHistory measurements = new MeasurementHistory();

    private Context context;
    private NetworkInfo networkInfo;

    /**
     * getAudioState returns this object itself, so callers see and can change the live flags.
     */
    private AudioState audioState = new AudioState();

    public MediaController(Context context) {

    }

    /**
     * Marks audio as routed and re-applies the stored speaker and mute choices. It then selects
     * route 0 for method 1 and route 1 for any other method, and broadcasts a route-audio request.
     * Example: iMethod 2 gives setRoute(1).
     */
    @Override
    public void IMediaAudioMethodSwitched(int iMethod) {

        BatchScope.begin();
        try {
            BatchScope.trace(this, "IMediaAudioMethodSwitched - iMethod=%d", iMethod);

            audioRouted = true;
            setSpeakerOn(audioState.speakerOn);
            setMicMuted(audioState.micMuted);

            if (iMethod != 1) {
                AudioRouter.getInstance().setRoute(1);
            }
            else {
                AudioRouter.getInstance().setRoute(0);
            }

            Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            context.sendBroadcast(intent);
        }
        finally {
            BatchScope.end();
        }

    }

    /**
     * On Android 6.0 (M) and later, a denied RECORD_AUDIO permission returns before the stream
     * starts. With a null context the check is skipped and the stream still starts.
     */
    @Override
    public void IMediaStartMicrophoneAndSpeaker(int iMicSamplerate, int iSpeakerSamplerate, boolean fEchoCancel)
    {

        int api = Build.VERSION.SDK_INT;

        BatchScope.trace(this, "IMediaStartMicrophoneAndSpeaker api: " + api + ", max api: " + Build.VERSION_CODES.M);

        if (api >= Build.VERSION_CODES.M) {

            if (context != null) {
                int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
                if( permissionCheck == PackageManager.PERMISSION_DENIED) {
                    Logger.warn("PERMISSION", "[" + getClass().getName() + "] IMediaStartMicrophoneAndSpeaker() -> We've not been granted the RECORD_AUDIO permission");
                    return;
                }
            }

        }

        AudioDevice.getInstance().startStream(iMicSamplerate, iSpeakerSamplerate, context);

        // When the method switch came first, the route request and the speaker and mute choices
        // are applied again now that the stream exists.
        if (audioRouted) {
            Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            context.sendBroadcast(intent);

            setSpeakerOn(audioState.speakerOn);
            setMicMuted(audioState.micMuted);

        }

    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker() {

        BatchScope.trace(this, "IMediaStopMicrophoneAndSpeaker");

        AudioDevice.getInstance().stopStream();

        // Cleared so the next stream start does not repeat the routing until another method
        // switch.
        audioRouted = false;

    }

    @Override
    public void IMediaStreamPlayoutQuality(int iQuality)
    {
        BatchScope.trace(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);

        String networkQuality;
        String callQuality;

        // Scores map as 0-4 poor, 5-6 fair, 7-9 good and 10 excellent. Any other value, such as -1
        // or 11, gives unknown with an empty call-quality text. A poor score on a cellular
        // connection uses the switch-to-Wi-Fi text instead of the poor call text.
        switch (iQuality)
        {
            default:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);
                callQuality = "";
                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);

                switch (networkInfo.getConnectionState()) {
                    case connectionTypeCellular:
                        callQuality = context.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);
                        break;
                    default:
                        callQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
                        break;
                }
                break;

            case 5:
            case 6:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);
                callQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityFair);
                break;

            case 7:
            case 8:
            case 9:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);
                callQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityGood);
                break;

            case 10:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);
                callQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);
                break;
        }

        Intent qualityIntent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        qualityIntent.putExtra("finarea.MobileVoip.Value.NETWORK_QUALITY_STRING", networkQuality);
        qualityIntent.putExtra("finarea.MobileVoip.Value.CALL_QUALITY_STRING", callQuality);
        // The raw score travels with both texts, so receivers can use either form.
        qualityIntent.putExtra("finarea.MobileVoip.Value.QUALITY_INT", iQuality);
        context.sendBroadcast(qualityIntent);

    }


    public AudioState getAudioState() {
        return audioState;
    }



    public void setNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Holds at most ten strings; once ten are stored, each add drops the oldest first. It is
     * seeded from the last saved microphone measurement, so the application's preferences must be
     * ready when MediaController is built.
     */
    private class MeasurementHistory extends ArrayList {
        public MeasurementHistory() {
            super();

            String measure = MobileApplication.instance.preferences.getString("LastMicrophoneMeasurementResult", "");

            addMeasurement(measure);
        }

        public boolean addMeasurement(String s) {
            if (size() < 10) {
                return super.add(s);
            } else {
                remove(0);
                return super.add(s);
            }
        }

        /**
         * Sends the untyped add through the size cap; a non-String argument throws
         * ClassCastException.
         */
        @Override
        public boolean add(Object o) {

            return addMeasurement((String) o);
        }
    }

    public void release() {

    }

    // Set when the audio method was switched, cleared when the stream stops.
    private boolean audioRouted = false;


    /**
     * Only the mute toggle runs under CLock; the speaker toggle does not take the lock.
     */
    public void toggleMute() {

        CLock.getInstance().myLock();
        setMicMuted(!audioState.micMuted);
        CLock.getInstance().myUnlock();

    }

    public void toggleSpeaker() {

        setSpeakerOn(!audioState.speakerOn);

    }

    /**
     * Stores the flag first so a later routing callback re-applies it, then passes it to the media
     * engine.
     */
    public void setMicMuted(boolean micMuted) {

        audioState.micMuted = micMuted;

        Media.getInstance().MuteMicrophone(micMuted);

    }

    /**
     * Stores the flag for later re-application, then routes audio to or from the speaker.
     */
    public void setSpeakerOn(boolean speakerOn) {

        audioState.speakerOn = speakerOn;

        AudioRouter.getInstance().setSpeakerRouted(speakerOn);

    }

}
