package tunnel.net;

/**
 * The login token the IM handshake (599) carries. The initial token is the one login gave; the
 * current one is set when a connection starts and by each token update (760).
 */
public class Handshake {

    private final String initialToken;
    private volatile String token;

    public Handshake(String initialToken) {
        this.initialToken = initialToken;
    }

    public String getInitialToken() {
        return initialToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
