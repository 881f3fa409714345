package tunnel.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;

/**
 * The one place for the API base: the host that bootstrap or failover set (kept across starts),
 * else the default host of the setting michat.api.host.
 */
public final class AppApiConfig {

    private static volatile String apiHost;

    private AppApiConfig() {
    }

    public static String getDefaultHost() {
        return System.getProperty("michat.api.host", "");
    }

    /**
     * The host saved by the last setApiHost, or null.
     */
    public static String getSavedHost() {
        SharedPreferences sp = preferences();
        return sp == null ? null : sp.getString("api_host", null);
    }

    public static void setApiHost(String host) {
        apiHost = host;
        SharedPreferences sp = preferences();
        if (sp != null) {
            sp.edit().putString("api_host", host).apply();
        }
    }

    /**
     * The API base, such as "https://api.example.com", without a trailing slash.
     */
    public static String getApiHost() {
        String host = apiHost;
        if (TextUtils.isEmpty(host)) {
            host = getSavedHost();
        }
        if (TextUtils.isEmpty(host)) {
            host = getDefaultHost();
        }
        while (host != null && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * A path resolved against the API base; URLs with a scheme, and empty values, come back as
     * they are. Example: "/a/b.png" gives "https://api.example.com/a/b.png".
     */
    public static String resolve(String url) {
        if (TextUtils.isEmpty(url) || url.contains("://") || url.startsWith("data:")) {
            return url;
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        return getApiHost() + (url.startsWith("/") ? url : "/" + url);
    }

    private static SharedPreferences preferences() {
        try {
            return Utils.getApp().getSharedPreferences("app_api_config", Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
