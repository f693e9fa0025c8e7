// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.Media;

/** The engine's audio requests to the app. */
public interface IMedia {
    void IMediaAudioMethodSwitched(int iMethod);

    void IMediaStartMicrophoneAndSpeaker(int iMicSamplerate, int iSpeakerSamplerate, boolean fEchoCancel);

    void IMediaStopMicrophoneAndSpeaker();

    void IMediaStreamPlayoutQuality(int iQuality);
}
