// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.P2P;

/** Callbacks of this engine part; the app implements none of them. */
public interface IP2P {
}
