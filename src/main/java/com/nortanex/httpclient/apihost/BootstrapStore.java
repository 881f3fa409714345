/*
 * Keeps bootstrap state in a private SharedPreferences file: the learned URL list with its payload
 * timestamp, and a sticky API base with a flag for whether it came from the txt source. Every
 * method catches all Throwables, so a missing Application or a storage error reads as empty, null
 * or false instead of throwing.
 */
package com.nortanex.httpclient.apihost;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** 保存学到的入口列表、发布时间和 sticky 入口。 */
final class BootstrapStore {

    private static SharedPreferences openPreferences() {
        try {
            Application app = Utils.getApp();
            // Null when there is no Application, which each caller treats as nothing stored.
            return app == null ? null : app.getSharedPreferences("tio_bootstrap_txt", Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static List<String> loadLearnedUrls() {
        List<String> urls = new ArrayList<>();
        try {
            SharedPreferences sp = openPreferences();
            String raw = sp == null ? null : sp.getString("learned_urls", null);
            if (raw == null) return urls;
            // Entries are joined with commas by saveLearnedUrls; each is re-validated, and
            // duplicates or bad entries are dropped.
            for (String part : raw.split(",")) {
                // 落盘的值也重新校验格式。
                String url = BootstrapDecoder.normalizeApiBase(part);
                if (url != null && !urls.contains(url)) urls.add(url);
            }
        } catch (Throwable ignored) {
        }
        return urls;
    }

    /**
     * Synchronized so a timestamp check and its write cannot interleave with another save. It
     * returns false only for a payload older than the stored one, and an equal timestamp
     * overwrites.
     */
    static synchronized boolean saveLearnedUrls(BootstrapDecoder.BootstrapPayload payload) {
        try {
            SharedPreferences sp = openPreferences();
            // No preferences, or an error, still reports true.
            if (sp == null) return true;
            long oldTimestamp = sp.getLong("learned_t", 0L);
            if (payload.timestamp < oldTimestamp) return false;
            StringBuilder sb = new StringBuilder();
            for (String url : payload.urls) {
                if (sb.length() > 0) sb.append(',');
                sb.append(url);
            }
            sp.edit()
                    .putLong("learned_t", payload.timestamp)
                    .putString("learned_urls", sb.toString())
                    .apply();
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    static String loadStickyApi() {
        try {
            SharedPreferences sp = openPreferences();
            String url = sp == null ? null : sp.getString("sticky_api", null);
            // A blank stored value counts as no sticky base.
            return url == null || url.trim().isEmpty() ? null : url.trim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    static boolean isStickyFromTxt() {
        try {
            SharedPreferences sp = openPreferences();
            return sp != null && sp.getBoolean("sticky_from_txt", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void saveSticky(String url, boolean fromTxt) {
        try {
            SharedPreferences sp = openPreferences();
            if (sp != null) {
                // Saving a sticky base also removes the primary_failed key.
                sp.edit()
                        .putString("sticky_api", url)
                        .putBoolean("sticky_from_txt", fromTxt)
                        .remove("primary_failed")
                        .apply();
            }
        } catch (Throwable ignored) {
        }
    }

}
