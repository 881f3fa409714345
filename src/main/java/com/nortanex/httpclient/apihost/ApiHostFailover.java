/*
 * Watches requests to the current API base and decides when to probe that base or ask
 * ApiHostResolver to pick a new one. The tracking interceptor adds each Call that reaches it to
 * activeCalls. The failover interceptor removes its own Call before proceeding, so a Call found in
 * the set when an IOException arrives is treated as a failure after connecting rather than a
 * connection-level failure. Gateway codes, failures and stalls lead to startProbe or failover. All
 * counters are static fields guarded by lock, and syncCurrentHost resets them whenever the current
 * base differs from lastHost. When the resolver settles on a new base, applyHostSwitch records the
 * old one so later requests to it are rewritten to the current base.
 */
package com.nortanex.httpclient.apihost;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.blankj.utilcode.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tunnel.net.AppApiConfig;

/**
 * 入口级失败检测 + 换根。
 * <p>
 * 检测维度：
 * 1. 业务返回 502 / 503 / 504：网关不可用，直接触发探测。
 * 2. 连上后失败：直接触发探测。
 * 3. 连接级失败：20 秒窗口内累计 2 次直接换根，否则触发探测。
 * 4. 请求 10 秒没响应：触发探测。
 * 探测失败或返回 5xx，且探测期间入口没有回过响应时，交给 ApiHostResolver 重新跑马。
 */
public final class ApiHostFailover {

    /**
     * Its only caller is applyHostSwitch, which catches and logs anything this callback throws.
     */
    public interface FailoverListener {
        /**
         * 入口切换后回调。
         */
        void onApiBaseSwitched(String oldBase, String newBase, String reason);
    }

    private static final String TAG = "ApiHostFailover";
    /**
     * Guards failCount, firstFailTime, lastHost, lastSuccessTime, lastProbeTime, probing and
     * learnedHosts, and the one-time creation of probeClient.
     */
    private static final Object lock = new Object();
    /**
     * Watchdogs are posted here, so RequestStallWatchdog.run executes on the main looper thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 经过追踪拦截器的 Call，用于区分"连上后失败"和连接级失败。
     */
    private static final Set<Call> activeCalls = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Call, Boolean>()));

    /**
     * 当前入口的连接级失败计数；成功后清零。
     */
    private static int failCount;
    /**
     * 当前连续失败的时间窗起点
     */
    private static long firstFailTime;

    /**
     * 当前跟踪的入口
     */
    private static String lastHost;
    /**
     * 当前入口上次成功响应的时间，SystemClock.elapsedRealtime() 单调钟；-1 表示没有。
     */
    private static long lastSuccessTime = -1L;
    /**
     * 上次探测启动时间（限流用），-1 表示没有。
     */
    private static long lastProbeTime = -1L;
    /**
     * 探测进行中：防重入
     */
    private static boolean probing;

    /**
     * 本会话中换下来的旧入口，发往这些入口的请求改发到当前入口。
     */
    private static final List<String> learnedHosts = new ArrayList<>();
    /**
     * Volatile so a listener set on one thread is seen by whichever thread applies a switch;
     * applyHostSwitch reads it once into a local.
     */
    private static volatile FailoverListener listener;
    /**
     * Built lazily by getProbeClient under double-checked locking, which needs this field to be
     * volatile.
     */
    private static volatile OkHttpClient probeClient;

    /**
     * 设置换根回调
     */
    public static void setListener(FailoverListener l) {
        listener = l;
    }

    /**
     * 入口失败检测拦截器
     */
    public static Interceptor getFailoverInterceptor() {
        return failoverInterceptor;
    }

    /**
     * 记录 Call 的追踪拦截器
     */
    public static Interceptor getTrackingInterceptor() {
        return trackingInterceptor;
    }

    /**
     * 网络可用且当前入口 15 秒内没有成功响应时，探测当前入口。
     */
    public static void probeCurrentHost(String reason) {
        // Null when the configured host does not parse as a URL, in which case nothing is probed.
        String current = currentApiBase();
        if (current == null || !isNetworkAvailable()) {
            return;
        }
        synchronized (lock) {
            syncCurrentHost(current);
            // Example: a success at 100000 ms and a call at 110000 gives 10000 < 15000, so no
            // probe. A call at 116000 goes on to startProbe, which still applies its own 30-second
            // throttle.
            if (lastSuccessTime >= 0
                    && SystemClock.elapsedRealtime() - lastSuccessTime < 15000L) {
                return;
            }
        }
        startProbe(current, reason);
    }

    private static Response trackCall(Interceptor.Chain chain) throws IOException {
        Call call = chain.call();
        // The set holds Calls weakly, so entries that are never removed do not keep Calls alive.
        activeCalls.add(call);
        return chain.proceed(chain.request());
    }

    private static final Interceptor trackingInterceptor = chain -> trackCall(chain);

    private static final Interceptor failoverInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String currentBase = currentApiBase();
            String url = request.url().toString();
            // Rewriting happens before the prefix check, so requests aimed at a replaced base are
            // sent to, and counted against, the current base.
            String rewritten = rewriteToLearned(url, currentBase);
            if (rewritten != null) {
                HttpUrl newUrl = HttpUrl.parse(rewritten);
                if (newUrl != null) {
                    logInfo("旧入口的请求改发新入口: " + url + " → " + rewritten);
                    request = request.newBuilder().url(newUrl).build();
                    // Keeps url in step with the rebuilt request so the prefix check below tests
                    // the rewritten address.
                    url = rewritten;
                }
            }

            // Requests to any other host pass through with no tracking, watchdog or counting.
            if (currentBase == null || !isPathPrefix(url, currentBase)) {
                return chain.proceed(request);
            }

            Call call = chain.call();
            String path = request.url().encodedPath();
            long startedAt = SystemClock.elapsedRealtime();
            // Clearing first means that presence after proceed can only come from the tracking
            // interceptor running during this attempt.
            activeCalls.remove(call);
            // Multipart bodies and bodies over 256 KiB get no watchdog, so a slow upload does not
            // count as a stalled request.
            RequestStallWatchdog watchdog = hasLargeBody(request) ? null : new RequestStallWatchdog(currentBase, path);
            if (watchdog != null) {
                mainHandler.postDelayed(watchdog, 10000L);
            }
            try {
                Response response = chain.proceed(request);
                handleResponseCode(currentBase, response.code(), path);
                return response;
            } catch (IOException e) {
                // Membership is read here, before the finally block removes the Call.
                handleIoFailure(currentBase, e, activeCalls.contains(call), call.isCanceled(), path, startedAt);
                // The exception is rethrown so the caller still sees the failure; detection only
                // observes it.
                throw e;
            } finally {
                if (watchdog != null) {
                    // The flag covers a watchdog that has already left the queue and is running,
                    // which removeCallbacks cannot stop.
                    watchdog.finished = true;
                    mainHandler.removeCallbacks(watchdog);
                }
                activeCalls.remove(call);
            }
        }
    };

    // 请求 10 秒没响应且期间入口没有成功响应过时，触发探测。
    private static final class RequestStallWatchdog implements Runnable {
        final String host;
        final String path;
        /**
         * Captured at construction, just before proceed; any success recorded at or after this
         * time means the base answered during this request.
         */
        final long startedAt = SystemClock.elapsedRealtime();
        volatile boolean finished;

        RequestStallWatchdog(String host, String path) {
            this.host = host;
            this.path = path;
        }

        @Override
        public void run() {
            // The watchdog does nothing if the request finished, the current base changed or the
            // device is offline.
            if (finished || !host.equals(currentApiBase()) || !isNetworkAvailable()) {
                return;
            }
            synchronized (lock) {
                syncCurrentHost(host);
                if (lastSuccessTime >= startedAt) {
                    return;
                }
            }
            logWarn("请求 10 秒没响应: "
                    + host + path);
            startProbe(host, "请求卡住10s");
        }
    }

    /**
     * 业务响应：网关 502 / 503 / 504 触发探测，其余记为成功。
     */
    private static void handleResponseCode(String host, int code, String path) {
        // 入口已经换过，旧入口的响应不再计入。
        if (!host.equals(currentApiBase())) {
            return;
        }
        // Only these three codes are treated as gateway failures; every other status, including
        // other 5xx codes, counts as a success below.
        if (code == 502 || code == 503 || code == 504) {
            logWarn("网关 " + code + ": " + host + path);
            startProbe(host, "网关" + code);
            return;
        }
        synchronized (lock) {
            syncCurrentHost(host);
            // A success clears the connection-failure streak and moves lastSuccessTime forward,
            // which suppresses probes for the next 15 seconds and cancels pending failure checks.
            failCount = 0;
            lastSuccessTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 业务 IO 异常：已取消的请求忽略；连上后失败直接探测，连接级失败计数后探测或换根。
     */
    private static void handleIoFailure(String host, IOException e, boolean wasTracked, boolean canceled, String path, long startedAt) {
        // Cancelled calls and failures on a base that is no longer current are not counted.
        if (canceled) {
            return;
        }
        if (!host.equals(currentApiBase())) {
            return;
        }
        // A failure that BootstrapFail classifies as CANCELED is ignored as well.
        BootstrapFail kind = BootstrapFail.classify(e);
        if (kind == BootstrapFail.CANCELED) {
            return;
        }
        // Failures while offline say nothing about the base, so they are dropped.
        if (!isNetworkAvailable()) {
            return;
        }

        synchronized (lock) {
            syncCurrentHost(host);
            // 请求发出后入口已有过成功响应，不算失败。
            if (lastSuccessTime >= startedAt) {
                return;
            }
        }

        // The Call passed the tracking interceptor, so this path probes instead of counting toward
        // the switch threshold.
        if (wasTracked) {
            // 已连上后失败：直接探测。
            logWarn("连上后失败 " + kind + ": " + host + path + " " + e);
            startProbe(host, "连上后失败(" + kind + ")");
            return;
        }

        // 连接级失败
        long now = SystemClock.elapsedRealtime();
        int count;
        synchronized (lock) {
            syncCurrentHost(host);
            // 超过 20 秒窗口则重新计数。
            if (failCount == 0 || now - firstFailTime > 20000L) {
                failCount = 0;
                firstFailTime = now;
            }
            count = failCount + 1;
            failCount = count;
        }
        logWarn("连接级失败 " + count + "/2 " + kind + ": " + host + path + " " + e);
        // A second failure inside the window skips probing and goes straight to the resolver.
        if (count >= 2) {
            failover(host, "连接失败×" + count + "(" + kind + ")");
        } else {
            startProbe(host, "连接失败(" + kind + ")");
        }
    }

    /**
     * 探测当前入口；探测中、解析器忙或 30 秒内探测过则跳过。
     * 探测失败或返回 5xx 时进 failover。
     */
    private static void startProbe(final String host, final String reason) {
        // This time serves as the throttle stamp and as the baseline for hostRecentlyRecovered.
        final long startedAt = SystemClock.elapsedRealtime();
        synchronized (lock) {
            syncCurrentHost(host);
            if (probing) {
                return;
            }
            if (ApiHostResolver.isBusy()) {
                return;
            }
            // Example: a probe started at 0 ms blocks any start at 20000 ms, while a start at
            // 31000 ms goes ahead. The stamp is set even if the probe later fails to build.
            if (lastProbeTime >= 0
                    && startedAt - lastProbeTime < 30000L) {
                return;
            }
            // Every exit clears probing again: the build-failure catch, onFailure and onResponse.
            probing = true;
            lastProbeTime = startedAt;
        }
        final String url = ApiHostResolver.buildConfigUrl(host);
        logInfo("探测当前入口（" + reason + "）: " + url);
        final Call call;
        try {
            OkHttpClient client = getProbeClient();
            Request request = ApiHostResolver.buildRequest(url, true);
            call = client.newCall(request);
        } catch (Throwable e) {
            // lastProbeTime stays set, so the next attempt still waits out the 30-second throttle.
            synchronized (lock) { probing = false; }
            return;
        }
        // Runs asynchronously, and both callbacks run on OkHttp's threads. A slow probe ends on
        // its own through the 6-second call timeout.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                BootstrapFail kind = BootstrapFail.classify(e);
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                synchronized (lock) {
                    probing = false;
                }
                logWarn("探测失败 " + kind + " " + elapsed + "ms: " + host + " " + e);
                // Failover happens only when the probe was not cancelled, the base is still
                // current, the network is up, and no success has arrived since the probe started.
                if (kind != BootstrapFail.CANCELED
                        && host.equals(currentApiBase())
                        && isNetworkAvailable()
                        && !hostRecentlyRecovered(host, startedAt)) {
                    failover(host, reason + "+探测" + kind);
                }
            }

            @Override
            public void onResponse(Call c, Response response) {
                int responseCode = response.code();
                // Only the status code is needed, so the response is closed at once to release its
                // body.
                response.close();
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                synchronized (lock) {
                    probing = false;
                }
                // Any status below 500, including 4xx, shows the base is reachable.
                if (responseCode < 500) {
                    logInfo("探测正常 HTTP " + responseCode + " " + elapsed + "ms: " + host);
                    synchronized (lock) {
                        // 只有探测的仍是当前跟踪的入口才记为成功。
                        if (host.equals(lastHost)) {
                            failCount = 0;
                            lastSuccessTime = SystemClock.elapsedRealtime();
                        }
                    }
                } else {
                    logWarn("探测 HTTP " + responseCode + " " + elapsed + "ms: " + host);
                    // A 5xx status triggers failover under the same conditions as a failed probe,
                    // except that the network check is skipped.
                    if (host.equals(currentApiBase()) && !hostRecentlyRecovered(host, startedAt)) {
                        failover(host, reason + "+探测HTTP" + responseCode);
                    }
                }
            }
        });
    }

    /**
     * Returns true only if the tracked base is unchanged and recorded a success at or after since,
     * the probe start time.
     */
    private static boolean hostRecentlyRecovered(String host, long since) {
        synchronized (lock) {
            // 探测期间入口已经回过响应就不换。
            if (host.equals(lastHost) && lastSuccessTime >= since) {
                logInfo("探测失败但期间入口已回过响应，不换: " + host);
                return true;
            }
        }
        return false;
    }

    /**
     * 触发换根：交给 ApiHostResolver 重新跑马，选定后回调 onSwitchDecided。
     */
    private static void failover(String currentHost, final String reason) {
        // trySwap's return value decides only the log line; the switch itself arrives later
        // through the callback to onSwitchDecided.
        boolean switching = ApiHostResolver.trySwap(currentHost, reason,
                (newHost, message) -> onSwitchDecided(currentHost, reason, newHost, message));
        if (switching) {
            logWarn("当前入口判定不通，重新跑马（" + reason + "）: " + currentHost);
        }
    }

    /**
     * 切换入口：
     * 1) 旧入口记入 learnedHosts
     * 2) 新入口从 learnedHosts 移除
     * 3) 更新 lastHost，清 failCount，记成功时间
     * 4) 回调应用层
     */
    private static void applyHostSwitch(String fromHost, String toHost, String reason) {
        // Both values are normalized so learnedHosts entries compare equal to currentApiBase
        // output.
        String from = normalizeBase(fromHost);
        String to = normalizeBase(toHost);
        synchronized (lock) {
            // The old base is added only once, so learnedHosts holds no duplicates.
            if (from != null && !learnedHosts.contains(from)) {
                learnedHosts.add(from);
            }
            // Switching back to a base that was replaced earlier removes it, so its requests are
            // no longer rewritten.
            learnedHosts.remove(to);
            lastHost = to;
            failCount = 0;
            // Stamping success now gives the new base a 15-second window in which probeCurrentHost
            // does not probe it.
            lastSuccessTime = SystemClock.elapsedRealtime();
        }
        FailoverListener l = listener;
        if (l != null) {
            try {
                l.onApiBaseSwitched(fromHost, toHost, reason);
            } catch (Throwable t) {
                logWarn("换根回调出错: " + t);
            }
        }
    }

    /**
     * A null target means the resolver chose no new base; the message is logged in both cases.
     */
    private static void onSwitchDecided(String fromHost, String reason, String to, String message) {
        logWarn(message);
        if (to != null) {
            applyHostSwitch(fromHost, to, reason);
        }
    }

    private static boolean isNetworkAvailable() {
        try {
            return NetworkUtils.isConnected();
        } catch (Throwable ignored) {
            // When the check itself throws, the network counts as available so failure detection
            // keeps running.
            return true;
        }
    }

    private static void logInfo(final String message) {
        android.util.Log.println(android.util.Log.INFO, TAG, message);
    }

    private static void logWarn(final String message) {
        android.util.Log.println(android.util.Log.WARN, TAG, message);
    }

    private static OkHttpClient getProbeClient() {
        OkHttpClient c = probeClient;
        if (c == null) {
            synchronized (lock) {
                c = probeClient;
                if (c == null) {
                    // The pool keeps no idle connections, so each probe opens a fresh connection
                    // instead of reusing one. Timeouts are 5 seconds per phase and 6 seconds
                    // overall, with no retry on connection failure.
                    c = new OkHttpClient.Builder()
                            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(5, TimeUnit.SECONDS)
                            .callTimeout(6, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .build();
                    probeClient = c;
                }
            }
        }
        return c;
    }

    // ==================== 辅助 ====================

    private static void syncCurrentHost(String currentBase) {
        // Callers hold lock. On a change of base, failCount resets and lastSuccessTime becomes -1
        // (no success yet), so the old base's history never counts for the new one.
        if (currentBase.equals(lastHost)) {
            return;
        }
        lastHost = currentBase;
        failCount = 0;
        lastSuccessTime = -1L;
    }

    private static String currentApiBase() {
        return normalizeBase(AppApiConfig.getApiHost());
    }

    static String normalizeBase(String base) {
        HttpUrl u = base == null ? null : HttpUrl.parse(base.trim());
        if (u == null) return null;
        String out = u.toString();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    static boolean isPathPrefix(String url, String prefix) {
        if (url == null || prefix == null || !url.startsWith(prefix)) return false;
        if (url.length() == prefix.length()) return true;
        char next = url.charAt(prefix.length());
        return next == '/' || next == '?' || next == '#';
    }

    static String rewriteToLearned(String url, String currentBase) {
        if (currentBase == null) return null;
        synchronized (lock) {
            for (String learned : learnedHosts) {
                if (!learned.equals(currentBase) && isPathPrefix(url, learned)) {
                    return currentBase + url.substring(learned.length());
                }
            }
        }
        return null;
    }

    private static boolean hasLargeBody(Request request) {
        RequestBody body = request.body();
        if (body == null) return false;
        // Multipart bodies count as large whatever their size.
        if (body instanceof MultipartBody) return true;
        try {
            // The limit is 262144 bytes (256 KiB). An unknown length reported as -1 counts as
            // small, and so does a length that throws.
            return body.contentLength() > 262144L;
        } catch (IOException e) {
            return false;
        }
    }
}
