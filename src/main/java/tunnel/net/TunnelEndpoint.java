package tunnel.net;

import android.text.TextUtils;

/**
 * One tunnel: its WebSocket URL and bearer token. The empty endpoint means no tunnel.
 */
public final class TunnelEndpoint {

    public final String url;
    public final String token;

    public TunnelEndpoint(String url, String token) {
        this.url = url == null ? "" : url.trim();
        this.token = token == null ? "" : token.trim();
    }

    public boolean isValid() {
        return (url.startsWith("ws://") || url.startsWith("wss://")) && !TextUtils.isEmpty(token);
    }
}
