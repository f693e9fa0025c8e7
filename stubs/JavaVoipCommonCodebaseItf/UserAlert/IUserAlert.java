// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.UserAlert;

public interface IUserAlert {
    void IUserAlertAlert(String sMessage);

    void IUserAlertStatus(String sStatus);
}
