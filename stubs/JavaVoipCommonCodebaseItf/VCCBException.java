// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf;

/** Thrown by an engine call that cannot answer. */
public class VCCBException extends Exception {
    public VCCBException(String message) {
        super(message);
    }
}
