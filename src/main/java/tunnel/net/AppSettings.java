package tunnel.net;

/**
 * The app's switches, from its settings (system properties): whether pages may load directly when
 * the tunnel is down (michat.allow.direct, off by default), and the user's name for the "me" tab
 * (michat.my.name).
 */
public final class AppSettings {

    public static final AppSettings current = new AppSettings();

    private AppSettings() {
    }

    public boolean allowDirect() {
        return Boolean.parseBoolean(System.getProperty("michat.allow.direct", "false"));
    }

    public String getMyName() {
        return System.getProperty("michat.my.name", "");
    }
}
