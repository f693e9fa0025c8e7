// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.ErrorServerInfo;

/** The server may replace a message's texts; without a server the app's own text stands. */
public class ErrorServerInfo {
    private static final ErrorServerInfo instance = new ErrorServerInfo();

    public static ErrorServerInfo getInstance() {
        return instance;
    }

    public String GetHeader(String header) {
        return header;
    }

    public String GetMediumText(String text) {
        return text;
    }
}
