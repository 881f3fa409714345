package tunnel.net;

/**
 * The app's switches: whether pages may load directly when the tunnel is down (the system property
 * michat.allow.direct, off by default), and the user's name for the "me" tab, once the user info
 * has brought it.
 */
public final class AppSettings {

    public static final AppSettings current = new AppSettings();

    private volatile String myName;

    private AppSettings() {
    }

    public boolean allowDirect() {
        return Boolean.parseBoolean(System.getProperty("michat.allow.direct", "false"));
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }
}
