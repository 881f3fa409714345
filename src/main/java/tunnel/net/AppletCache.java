/*
 * Stores the applet response as JSON under the key "applet" in the "applet_cache" preferences and
 * decodes it again on every get. save and clear write with apply, then call each registered
 * listener on the caller's thread. When the preferences can't be reached, get returns null and
 * writes are skipped, but listeners are still called.
 */
package tunnel.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.nortanex.httpclient.model.response.AppletEnterResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The applet entry the user got, kept across starts. Listeners hear each save, and null on clear.
 */
public final class AppletCache {

    public interface Listener {
        void onAppletUpdated(AppletEnterResp resp);
    }

    private static final Gson gson = new Gson();
    /**
     * A copy-on-write list, so a listener may add or remove listeners while notification is
     * running; the loop keeps iterating the list as it was when it started.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private AppletCache() {
    }

    public static AppletEnterResp get() {
        SharedPreferences sp = preferences();
        String json = sp == null ? null : sp.getString("applet", null);
        // A new object is decoded on each call, so changes made to the result are not stored.
        return json == null ? null : gson.fromJson(json, AppletEnterResp.class);
    }

    public static void save(AppletEnterResp resp) {
        SharedPreferences sp = preferences();
        if (sp != null) {
            // save(null) stores the JSON text "null", which Gson decodes back to null, so get then
            // returns null.
            sp.edit().putString("applet", gson.toJson(resp)).apply();
        }
        notifyListeners(resp);
    }

    public static void clear() {
        SharedPreferences sp = preferences();
        if (sp != null) {
            sp.edit().remove("applet").apply();
        }
        notifyListeners(null);
    }

    public static String getHomeUrl() {
        AppletEnterResp resp = get();
        // Gives "" instead of null when nothing is saved or the response has no home URL.
        return resp == null || resp.homeUrl == null ? "" : resp.homeUrl;
    }

    public static void addListener(Listener listener) {
        // Null and already registered listeners are ignored, so a listener is called at most once
        // per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private static void notifyListeners(AppletEnterResp resp) {
        for (Listener listener : listeners) {
            listener.onAppletUpdated(resp);
        }
    }

    private static SharedPreferences preferences() {
        // Any failure here, including a missing application context, yields null instead of an
        // exception.
        try {
            return Utils.getApp().getSharedPreferences("applet_cache", Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
