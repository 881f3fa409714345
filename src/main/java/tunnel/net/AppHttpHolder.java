/*
 * Gives every caller of getInstance the same HttpClient, created once when the class is
 * initialized.
 */
package tunnel.net;

import com.nortanex.httpclient.HttpClient;

/**
 * Holds the app's one HTTP client.
 */
public final class AppHttpHolder {

    private static final AppHttpHolder instance = new AppHttpHolder();

    private final HttpClient httpClient = new HttpClient();

    private AppHttpHolder() {
    }

    public static AppHttpHolder getInstance() {
        return instance;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }
}
