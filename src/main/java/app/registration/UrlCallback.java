package app.registration;

public interface UrlCallback {
    /**
     * The answer to a UrlManager request: iResult is the HTTP status (-1 when no answer came) and
     * pubKey the body.
     */
    void onRegistrationResult(int iConnectionId, int iResult, byte[] pubKey, int organizationId, String uid);
}
