// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.LocalAccess;

/** The engine's answer to LocalAccess.GetAccessNumber. */
public interface ILocalAccess {
    void ILocalAccessAccessNumberResult(int iReference, int iResult, String sAccessNumber);
}
