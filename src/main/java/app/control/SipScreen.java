package app.control;

/**
 * The screen the SIP login shows.
 */
public enum SipScreen {
    LoginScreen,
    NotifyingInFullApp,
    FullApp
}
