/*
 * Builds and throttles tunnel diagnostic reports. Each report goes either straight to LogReporter
 * or into a small queue in SharedPreferences, and flushPendingReports later sends that queue. It
 * also has helpers that describe the WebView package and the configured API host for report text.
 * The throttle table and the stored queue are shared static state, guarded by the class lock in
 * the two synchronized entry points.
 */
package tunnel.net;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.webkit.WebViewCompat;

import com.blankj.utilcode.util.SPUtils;
import com.nortanex.httpclient.utils.LogReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 隧道上报辅助（WebView 版本、隧道主机、限流上报、补报暂存）
 */
final class TunnelReporter {
    /**
     * Maps each report key to the elapsedRealtime of its last accepted report. The map only grows.
     */
    private static final Map<String, Long> lastReportTimes = new HashMap<>();

    /** 同 key 的上报 10 分钟内最多一次 */
    static synchronized void reportThrottled(String key, String msg, String info, boolean saveOffline) {
        try {
            // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or extend
            // the 600,000 ms window.
            long now = SystemClock.elapsedRealtime();
            Long last = lastReportTimes.get(key);
            if (last != null && now - last < 600 * 1000L) {
                return;
            }
            // The key is stamped even when the report is only queued, so queued reports count
            // toward the throttle.
            lastReportTimes.put(key, now);
            String fullInfo = (info == null ? "" : info) + "\nat=" + currentTimestamp();
            if (saveOffline) {
                savePendingReport(msg, fullInfo);
            } else {
                LogReporter.report("tunnel", msg, fullInfo);
            }
        } catch (Throwable ignored) {
        }
    }

    /** 补报暂存的上报 */
    static synchronized void flushPendingReports() {
        try {
            SPUtils sp = SPUtils.getInstance("tunnel_web");
            String json = sp.getString("pending_reports", "");
            if (TextUtils.isEmpty(json)) {
                return;
            }
            // Removes the queue before sending, so entries are never sent twice but are lost if
            // sending throws.
            sp.remove("pending_reports");
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    LogReporter.report("tunnel", "[补报]" + item.optString("msg"),
                            item.optString("detail") + "\nflushedAt=" + currentTimestamp());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only called under the reportThrottled lock, which keeps this read-modify-write of the stored
     * array consistent. Once 10 entries are queued, new ones are silently dropped.
     */
    private static void savePendingReport(String msg, String detail) {
        try {
            SPUtils sp = SPUtils.getInstance("tunnel_web");
            String json = sp.getString("pending_reports", "");
            JSONArray array = TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
            if (array.length() >= 10) {
                return;
            }
            JSONObject item = new JSONObject();
            item.put("msg", msg);
            item.put("detail", detail);
            array.put(item);
            sp.put("pending_reports", array.toString());
        } catch (Throwable ignored) {
        }
    }

    static String getWebViewVersion() {
        try {
            PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(com.blankj.utilcode.util.Utils.getApp());
            if (packageInfo != null) {
                return packageInfo.packageName + "/" + packageInfo.versionName;
            }
        } catch (Throwable ignored) {
        }
        return "unknown";
    }

    static String getTunnelHost() {
        try {
            String url = AppApiConfig.getApiHost();
            if (TextUtils.isEmpty(url)) {
                return "?";
            }
            Uri uri = Uri.parse(url);
            if (uri == null || TextUtils.isEmpty(uri.getHost())) {
                return url;
            }
            return uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
        } catch (Throwable ignored) {
            return "?";
        }
    }

    private static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
