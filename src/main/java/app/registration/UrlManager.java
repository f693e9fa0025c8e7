/*
 * Performs a GET on each given URL on a new thread per request. It then calls the callback on that
 * thread with the connection id, the HTTP status and the response body.
 */
package app.registration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import util.Logger;

/**
 * Fetches the registration URLs the engine hands over, each on a worker thread.
 */
public class UrlManager {

    private static final UrlManager instance = new UrlManager();

    public static UrlManager getInstance() {
        return instance;
    }

    public void request(final int connectionId, final String url, final UrlCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These stay at -1 and an empty body when the connection fails before a status
                // arrives, and that is what the callback then receives.
                int status = -1;
                byte[] body = new byte[0];
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    status = connection.getResponseCode();
                    // A status of 400 or above has its body on the error stream, which can be
                    // null. A 404, for example, reads the error body, and a 200 reads the normal
                    // input.
                    InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    if (input != null) {
                        input.transferTo(output);
                        input.close();
                    }
                    body = output.toByteArray();
                    connection.disconnect();
                } catch (IOException e) {
                    Logger.error("UrlManager", "GET " + url + " failed", e);
                }
                // The organization id and uid are passed as 0 and an empty string.
                callback.onRegistrationResult(connectionId, status, body, 0, "");
            }
        }).start();
    }
}
