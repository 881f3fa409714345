/*
 * Maps whitelisted CDN image links onto a relay path on the API host, and keeps per-branch
 * statistics on image fetches. loadConfig sets the mode, and callers read toRelayUrl and
 * isPreferRelay to choose a branch. They report each outcome through recordSuccess or
 * recordFailure, which update shared atomic counters, a failure-reason map and a bounded per-key
 * status cache. A rescue success opens a window in which mode 1 prefers the relay, and each record
 * call may run reportStats, which drains everything into one log entry per 30-minute window.
 */
package com.nortanex.httpclient.utils;

import android.os.SystemClock;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tunnel.net.AppApiConfig;

/**
 * 图片取图通道管理器：把 oss 图片链接映射到 API 同域 /ossimg/ 中转，
 * 并按分支统计成败与耗时，每 30 min 汇总上报一次。
 *
 * 开关 media.relay.mode（随 sysConfig 下发）：
 *   0 关闭（默认）/ 1 自动（rescue 成功后的保护期内中转优先）/ 2 始终中转优先
 */
public final class MediaRelayManager {
    private MediaRelayManager() {
    }

    // /ossimg/ 放行的路径白名单：限定目录前缀与图片/动画后缀。
    private static final Pattern relayUrlPattern = Pattern.compile(
            "^/(?:lexiang|dhl|emojianim|emojipack|wallpapers)/[A-Za-z0-9/_.-]+"
                    + "\\.(?:jpg|jpeg|png|gif|webp|bmp|heic|json)$");

    private static volatile int relayMode = 0;
    // 分支统计计数：modeCounters 下标 = mode*6 + {0 成功数,1 失败数,
    // 2 <1s,3 1-3s,4 3-8s,5 >=8s}。AtomicLongArray 递增在并发下不丢数据。
    private static final AtomicLongArray modeCounters = new AtomicLongArray(6 * 5);
    /**
     * Array order fixes the mode index (0 direct, 1 directFirst, 2 rescue, 3 relayFirst, 4
     * directAfter), and its five names match the 30 counter slots.
     */
    private static final String[] modeNames = new String[]{
            "direct", "directFirst", "rescue", "relayFirst", "directAfter"};
    /**
     * Keys look like "rescue:http_404". The map is guarded by synchronizing on itself because
     * LinkedHashMap is not thread-safe.
     */
    private static final Map<String, Integer> failReasonCounts = new LinkedHashMap<>();
    private static volatile long lastReportTime = SystemClock.elapsedRealtime();

    // 每个 key 最近一次的分支结果，LRU 有界，最多 32 条。
    private static final Map<String, String> recentStatus = new LinkedHashMap<String, String>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // The map is access-ordered, so the get in describeStatus also reorders entries and
            // must hold the same lock; adding a 33rd key evicts the least recently used one.
            return size() > 32;
        }
    };

    // auto 模式中转优先保护期的截止时刻（SystemClock.elapsedRealtime）。0 = 未激活。
    // rescue 成功时延后到 now+3min，rescue/relayFirst 失败时清零。
    private static volatile long preferRelayUntil = 0L;

    /**
     * A null map, an absent key or an unparsable value leaves m at 0, and any number other than 1
     * or 2 also falls back to 0.
     */
    public static void loadConfig(Map<String, String> data) {
        int m = 0;
        try {
            String v = data == null ? null : data.get("media.relay.mode");
            if (v != null) m = Integer.parseInt(v.trim());
        } catch (Throwable ignored) {
        }
        relayMode = (m == 1 || m == 2) ? m : 0;
    }

    /**
     * 是否"中转优先"：mode=2 恒真；mode=1 仅在 rescue 成功续期的保护期内为真。
     */
    public static boolean isPreferRelay() {
        int mode = relayMode;
        return mode == 2
                || (mode == 1 && SystemClock.elapsedRealtime() < preferRelayUntil);
    }

    /**
     * Statuses of 500 and up are retryable and 1 to 499 are not; only without a status (0 or
     * below) does the classified error kind decide.
     */
    public static boolean isRetryable(Throwable error, int statusCode) {
        if (statusCode >= 500) return true;
        if (statusCode > 0) return false;
        String k = NetErrorKind.classify(error);
        return "dns".equals(k) || "timeout".equals(k) || "connect".equals(k)
                || "reset".equals(k) || "tls".equals(k) || k.startsWith("http_5");
    }

    /**
     * 把 oss 图片链接 <path> 映射到 API 同域 /ossimg/<path>。
     * 未开启、path 不符合白名单、API 地址不是 https 或解析失败时返回 null。
     */
    public static String toRelayUrl(String srcUrl) {
        if (relayMode == 0) return null;
        if (srcUrl == null || !srcUrl.startsWith("https://media-cdn.example/")) return null;
        try {
            // 保留路径开头的 '/'
            String urlPath = srcUrl.substring(25);
            int query = urlPath.indexOf('?');
            if (query >= 0) urlPath = urlPath.substring(0, query);
            int hash = urlPath.indexOf('#');
            if (hash >= 0) urlPath = urlPath.substring(0, hash);
            if (!relayUrlPattern.matcher(urlPath).matches()) return null;
            // Only the API host and any explicit port (for example ":8443") are reused, and its
            // path is dropped; a parse error returns null through the catch.
            URI api = new URI(AppApiConfig.getApiHost());
            if (!"https".equalsIgnoreCase(api.getScheme()) || api.getHost() == null) return null;
            String authority = api.getHost() + (api.getPort() > 0 ? (":" + api.getPort()) : "");
            return "https://" + authority + "/ossimg" + urlPath;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 结果记录入口。mode 为分支下标（见 modeNames）。
     */
    public static void recordSuccess(int mode, String key, long tookMs) {
        try {
            // Each branch owns six consecutive slots. For example, a rescue (mode 2) success
            // taking 2500 ms increments slots 12 and 15; a mode outside 0 to 4 throws inside the
            // try and the sample is dropped.
            int base = mode * 6;
            modeCounters.incrementAndGet(base);
            modeCounters.incrementAndGet(base +
                    (tookMs < 1000 ? 2 : tookMs < 3000 ? 3 : tookMs < 8000 ? 4 : 5));
            if (mode == 2) {
                // rescue 成功后开启约 3 min 的中转优先保护期。
                preferRelayUntil = SystemClock.elapsedRealtime() + 180_000L;
            }
            // Direct (mode 0) results are counted but not cached per key.
            if (mode != 0) putRecentStatus(key, modeNames[mode] + "-ok");
            reportStats();
        } catch (Throwable ignored) {
        }
    }

    public static void recordFailure(int mode, String key, Throwable error, int statusCode) {
        try {
            modeCounters.incrementAndGet(mode * 6 + 1);
            // A known HTTP status takes precedence over the exception's kind.
            String reason = statusCode > 0 ? ("http_" + statusCode) : NetErrorKind.classify(error);
            synchronized (failReasonCounts) {
                String k = modeNames[mode] + ":" + reason;
                Integer c = failReasonCounts.get(k);
                failReasonCounts.put(k, c == null ? 1 : c + 1);
            }
            // Only the relay branches (2 and 3) close the window.
            if (mode == 2 || mode == 3) {
                // 中转分支失败，结束中转优先保护期。
                preferRelayUntil = 0L;
            }
            if (mode != 0) putRecentStatus(key, modeNames[mode] + "-fail");
            reportStats();
        } catch (Throwable ignored) {
        }
    }

    public static String describeStatus(String key) {
        String s;
        synchronized (recentStatus) {
            s = recentStatus.get(key);
        }
        // Produces, for example, "mode=1,rescue-ok,prefer", and leaves out the cached part for
        // unknown keys.
        return "mode=" + relayMode + (s == null ? "" : ("," + s))
                + (isPreferRelay() ? ",prefer" : "");
    }

    private static void putRecentStatus(String key, String status) {
        if (key == null) return;
        synchronized (recentStatus) {
            recentStatus.put(key, status);
        }
    }

    private static void reportStats() {
        long now = SystemClock.elapsedRealtime();
        // An unlocked check runs first on every record call; the repeat under the class lock stops
        // two threads that both passed it from reporting one window twice.
        if (now - lastReportTime < 1800_000L) return;
        synchronized (MediaRelayManager.class) {
            if (now - lastReportTime < 1800_000L) return; // 竞争双保险
            final long winMs = now - lastReportTime;
            lastReportTime = now;
            try {
                JSONObject d = new JSONObject();
                d.put("mode", relayMode);
                d.put("winS", winMs / 1000);
                d.put("prefer", isPreferRelay());
                long total = 0;
                for (int m = 0; m < modeNames.length; m++) {
                    int base = m * 6;
                    long ok = modeCounters.getAndSet(base, 0);
                    long fail = modeCounters.getAndSet(base + 1, 0);
                    long lt1 = modeCounters.getAndSet(base + 2, 0);
                    long lt3 = modeCounters.getAndSet(base + 3, 0);
                    long lt8 = modeCounters.getAndSet(base + 4, 0);
                    long ge8 = modeCounters.getAndSet(base + 5, 0);
                    long mt = ok + fail;
                    total += mt;
                    // The branch's slots are already zeroed above, so skipping it here still
                    // resets them.
                    if (mt == 0) continue;
                    JSONObject s = new JSONObject();
                    s.put("ok", ok);
                    s.put("fail", fail);
                    s.put("lt1s", lt1);
                    s.put("lt3s", lt3);
                    s.put("lt8s", lt8);
                    s.put("ge8s", ge8);
                    d.put(modeNames[m], s);
                }
                synchronized (failReasonCounts) {
                    if (!failReasonCounts.isEmpty()) {
                        d.put("failBy", new JSONObject(failReasonCounts));
                        failReasonCounts.clear();
                    }
                }
                // 窗口内无样本或开关关闭时不上报汇总。
                if (total == 0 || relayMode == 0) return;
                d.put("base", currentHostLabel());
                LogReporter.report("img-relay", "图片取图汇总 mode=" + relayMode, d.toString());
            } catch (Throwable ignored) {
            }
        }
    }

    private static String currentHostLabel() {
        try {
            URI u = new URI(AppApiConfig.getApiHost());
            return u.getHost() + (u.getPort() > 0 ? (":" + u.getPort()) : "");
        } catch (Throwable ignored) {
            return "";
        }
    }
}
