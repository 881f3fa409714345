/*
 * Routes all WebView traffic through a loopback LocalTunnelProxy that forwards to one tunnel
 * endpoint, shared by every page through a lazily created singleton. startProxy registers a page
 * and queues its callback. It then either reuses the current endpoint after a reachability probe,
 * or resolves lines (fresh API result, short-lived cache, or lines persisted in SharedPreferences)
 * and races them over two rounds. A winning endpoint leads to applyProxyOverride, whose
 * setProxyOverride completion releases all queued callbacks. On failure, direct access is allowed
 * only if settings permit; otherwise the WebView stays pointed at the loopback port. Probe threads
 * post their results to the main looper before touching state, and an app-foreground listener
 * checks the tunnel again and rebuilds it when needed.
 */
package tunnel.net;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.blankj.utilcode.util.SPUtils;
import com.lzy.okgo.cache.CacheMode;
import com.nortanex.httpclient.model.request.TunnelLinesReq;
import com.nortanex.httpclient.model.response.TunnelLineResp;
import com.nortanex.httpclient.model.response.TunnelLinesResp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebView 隧道代理的共享核心。
 * <p>
 * 使用方式：
 * <ul>
 *   <li>申请隧道：{@link #startProxy}，结果经 {@link ProxyCallback} 回调；
 *       页面不再使用时调用 {@link #releaseClient(Object)}。</li>
 *   <li>页面错误上报：{@link #reportError} —— 自动带上线路/WebView/页面等通用环境。</li>
 * </ul>
 */
public final class TunnelWebProxy implements TunnelProvider {

    /**
     * Any Throwable from the feature query counts as unsupported, and startProxy then fails at
     * once.
     */
    public static boolean isProxyOverrideSupported() {
        try {
            return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * After at least this long in the background, the resume check rebuilds even when the local
     * proxy still answers.
     */
    private static final int RESUME_CHECK_STALE_MS = 5 * 60 * 1000;
    /**
     * A reload recorded by onUserInputChecked is retried only if its failure is reported within
     * this window.
     */
    private static final int RELOAD_GUARD_WINDOW_MS = 60 * 1000;
    private static final int RELOAD_RETRY_DELAY_MS = 3000;
    /**
     * Minimum gap between two verifyTunnel probes; calls inside the gap do nothing.
     */
    private static final int VERIFY_MIN_INTERVAL_MS = 5000;

    // ==================== 状态 ====================

    /**
     * 拉线路结果缓存有效期。
     */
    private static final int LINES_CACHE_MS = 5 * 60 * 1000;
    /**
     * If the API has not answered by then and saved lines exist, resolveTunnelLines races the
     * saved lines first.
     */
    private static final int SLOW_RACE_HINT_MS = 3000;

    /**
     * Replaced with a new instance instead of being changed in place, so probes can compare by
     * identity to see whether a newer tunnel took over while they ran.
     */
    private volatile TunnelEndpoint activeTunnel = new TunnelEndpoint("", "");
    private String activeTunnelName = "";

    /**
     * setProxyOverride 已完成，WebView 走本地代理。
     */
    private boolean proxyActive = false;
    /**
     * 已调用过 setProxyOverride，清除覆盖时据此判断。
     */
    private boolean proxyOverrideSet = false;
    /**
     * Set by the first queued request and cleared in flushPendingCallbacks, onTunnelFailed or
     * applyProxyOverride; while it is set, startProxy only queues callbacks.
     */
    private boolean connecting = false;

    private final List<ProxyCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Pages currently using the proxy, matched by equals/hashCode; teardown happens only when this
     * becomes empty.
     */
    private final Set<Object> webViewClients = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 拉线路缓存
    private TunnelLinesResp cachedLines;
    private long cachedAt;

    // 本地代理
    private LocalTunnelProxy localProxy;
    /**
     * Zero whenever no local proxy is running.
     */
    private int localPort;
    /**
     * Set when the last line fetch failed; passed to the throttled reporter.
     */
    private boolean linesError = false;

    private static volatile TunnelWebProxy instance;

    /**
     * Double-checked locking on the volatile field, so only one instance is ever built.
     */
    public static TunnelWebProxy getInstance() {
        if (instance == null) {
            synchronized (TunnelWebProxy.class) {
                if (instance == null) {
                    instance = new TunnelWebProxy();
                }
            }
        }
        return instance;
    }

    /**
     * 是否允许错误页回退直连。从 {@link AppSettings#allowDirect()} 直接读取。
     */
    public static boolean isDirectAllowed() {
        return AppSettings.current.allowDirect();
    }

    // 重建后安排 reload 的时间；WeakHashMap 避免单例长期持有 WebView
    private static final Map<WebView, Long> reloadTimes = new WeakHashMap<>();
    /**
     * Time of the last started verifyTunnel probe; verifying blocks overlapping probes.
     */
    private long lastVerifyAt;
    private boolean verifying;

    /**
     * Null input returns false; otherwise a plain substring match, so any description containing
     * ERR_PROXY qualifies.
     */
    public static boolean isTunnelError(String errorDescription) {
        return errorDescription != null && (
                errorDescription.contains("TUNNEL_CONNECTION_FAILED") ||
                errorDescription.contains("PROXY_CONNECTION_FAILED") ||
                errorDescription.contains("ERR_PROXY"));
    }

    /**
     * A queued callback gets at most one call; it gets none if every page is released before the
     * proxy is applied.
     */
    public interface ProxyCallback {
        void onProxyReady(String tunnelName);
        void onProxyFailed(String error);
    }

    /**
     * 回前台重建结束后，通知仍在使用代理的页面。
     */
    public interface ProxyStateListener {
        void onProxyChanged(boolean ready, String tunnelName);
    }

    // 拉线路结果监听器
    public interface TunnelLinesListener {
        /**
         * On success error is null, but resp itself may also be null.
         */
        void onLinesFetched(TunnelLinesResp resp, String error);
    }

    // ==================== 申请隧道 ====================

    private TunnelWebProxy() {
        // 前后台切换：回前台时检测线路，进后台时记下时间
        com.blankj.utilcode.util.AppUtils.registerAppStatusChangedListener(new com.blankj.utilcode.util.Utils.OnAppStatusChangedListener() {
            @Override
            public void onForeground(Activity activity) {
                checkOnResume();
            }

            @Override
            public void onBackground(Activity activity) {
                // checkOnResume runs only when this timestamp is nonzero, so a foreground event
                // with no prior background is ignored.
                backgroundAt = SystemClock.elapsedRealtime();
            }
        });
    }

    /**
     * 当前使用的隧道线路。
     */
    @Override
    public TunnelEndpoint getActiveTunnel() {
        return activeTunnel;
    }

    /**
     * 隧道代理是否已就绪。
     */
    public boolean isProxyReady() {
        // Ready only when the override completed, a local proxy exists and the endpoint is valid.
        return proxyActive && localProxy != null && activeTunnel.isValid();
    }

    /**
     * 清空拉线路结果缓存。
     */
    public void clearLinesCache() {
        // Zeroing cachedAt as well makes both cache checks fail until the next successful fetch.
        cachedLines = null;
        cachedAt = 0L;
    }

    /**
     * 拉可用线路；force 时不走缓存。
     */
    public void fetchTunnelLines(boolean force, TunnelLinesListener listener) {
        // Unlike resolveTunnelLines, this accepts a cached response whose line list is empty.
        boolean cacheValid = cachedLines != null
                && (System.currentTimeMillis() - cachedAt) < LINES_CACHE_MS;
        if (!force && cacheValid) {
            if (listener != null) listener.onLinesFetched(cachedLines, null);
            return;
        }

        TunnelLinesReq req = new TunnelLinesReq();
        // force also bypasses the HTTP library's own cache, not only this class's cache.
        if (force) req.setCacheMode(CacheMode.NO_CACHE);
        req.enqueue(new AppletEnterCallback<TunnelLinesResp>() {
            @Override
            public void onSuccess(TunnelLinesResp resp) {
                if (resp != null) {
                    // Any non-null response is cached, but only a nonempty line list overwrites
                    // the persisted copy.
                    cachedLines = resp;
                    cachedAt = System.currentTimeMillis();
                    if (resp.lines != null && !resp.lines.isEmpty()) {
                        saveTunnelLines(resp.lines);
                    }
                }
                // Success clears the error flag even when resp is null.
                linesError = false;
                TunnelReporter.flushPendingReports();
                if (listener != null) listener.onLinesFetched(resp, null);
            }

            @Override
            public void onFailure(String error) {
                // A failure keeps the previous cache, so a later non-forced call inside the window
                // can still use it.
                linesError = true;
                if (listener != null) listener.onLinesFetched(null, error);
            }
        });
    }

    private interface LinesCallback {
        void onLinesResult(List<TunnelLineResp> lines, String source, String error);
    }

    /**
     * 解析可用隧道线路：优先接口结果，接口失败或过慢时用本地保存的线路。
     */
    private void resolveTunnelLines(boolean force, LinesCallback callback) {
        // Stricter than fetchTunnelLines: a cached response with no lines counts as a miss.
        boolean cacheValid = cachedLines != null
                && cachedLines.lines != null && !cachedLines.lines.isEmpty()
                && (System.currentTimeMillis() - cachedAt) < LINES_CACHE_MS;
        if (!force && cacheValid) {
            callback.onLinesResult(cachedLines.lines, "api", null);
            return;
        }
        List<TunnelLineResp> saved = loadSavedLines();
        // A one-element array lets both anonymous classes share one mutable flag; whichever of the
        // slow hint and the API result sets it first delivers to callback, and the other is
        // dropped.
        final boolean[] done = {false};
        // 接口过慢时先用本地保存的线路竞速
        Runnable slowHint = new Runnable() {
            @Override
            public void run() {
                if (done[0]) return;
                done[0] = true;
                Log.i("TunnelWebProxy", "tunnelLines slow (>" + SLOW_RACE_HINT_MS
                        + "ms), race saved lines first: " + saved.size());
                // The error is an empty string, so connectTunnels treats this as having no error
                // text.
                callback.onLinesResult(saved, "cache", "");
            }
        };
        // With no saved lines the hint is never scheduled, and the caller always waits for the
        // API.
        if (!saved.isEmpty()) {
            mainHandler.postDelayed(slowHint, SLOW_RACE_HINT_MS);
        }
        fetchTunnelLines(force, new TunnelLinesListener() {
            @Override
            public void onLinesFetched(TunnelLinesResp resp, String error) {
                // Cancels the hint if it has not run yet; if it already ran, done[0] stops a
                // second delivery below.
                mainHandler.removeCallbacks(slowHint);
                boolean apiOk = resp != null && resp.lines != null && !resp.lines.isEmpty();
                // cfgErr is null on success, the API error text when no response arrived (or "" if
                // that is null too), and "" when a response arrived without lines.
                String cfgErr = apiOk ? null
                        : (resp == null ? (error != null ? error : "") : "");
                if (apiOk) {
                    configError = "";
                } else {
                    configError = cfgErr;
                    Log.w("TunnelWebProxy", "tunnelLines failed: " + cfgErr
                            + ", saved lines=" + saved.size());
                    // This bookkeeping and report run before the done check, so they happen even
                    // when the slow hint already delivered the saved lines.
                    if (!saved.isEmpty()) {
                        updateLinesState(saved, "cache");
                        sendErrorReport("拉线路失败-用本地线路", cfgErr);
                    }
                }
                if (done[0]) return;
                done[0] = true;
                if (apiOk) {
                    callback.onLinesResult(resp.lines, "api", null);
                } else if (!saved.isEmpty()) {
                    callback.onLinesResult(saved, "cache", cfgErr);
                } else {
                    // Source "none" with an empty list makes connectTunnels fail with its default
                    // message.
                    callback.onLinesResult(Collections.<TunnelLineResp>emptyList(), "none", cfgErr);
                }
            }
        });
    }

    /**
     * 缓存线路到本地持久化，供拉取失败时兜底。
     */
    private void saveTunnelLines(List<TunnelLineResp> lines) {
        try {
            JSONArray arr = new JSONArray();
            for (TunnelLineResp l : lines) {
                // Entries without a URL or token are skipped, so only usable lines are persisted.
                if (l == null || TextUtils.isEmpty(l.tunnelUrl) || TextUtils.isEmpty(l.token)) continue;
                JSONObject o = new JSONObject();
                // The id goes under the same key that loadSavedLines reads, so the two keys must
                // change together.
                o.put("", l.id);
                o.put("name", l.name == null ? "" : l.name);
                o.put("tunnelUrl", l.tunnelUrl);
                o.put("token", l.token);
                o.put("weight", l.weight);
                arr.put(o);
            }
            // An all-invalid list writes nothing and keeps the previously saved lines.
            if (arr.length() > 0) {
                SPUtils.getInstance("tunnel_web").put("saved_lines_v1", arr.toString());
            }
        } catch (Throwable t) {
            Log.w("TunnelWebProxy", "save tunnel lines failed", t);
        }
    }

    /**
     * Never returns null; if parsing fails partway, the entries read before the failure are still
     * returned.
     */
    private List<TunnelLineResp> loadSavedLines() {
        List<TunnelLineResp> result = new ArrayList<>();
        try {
            String raw = SPUtils.getInstance("tunnel_web").getString("saved_lines_v1", "");
            if (TextUtils.isEmpty(raw)) return result;
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                TunnelLineResp l = new TunnelLineResp();
                l.id = o.optInt("");
                l.name = o.optString("name");
                l.tunnelUrl = o.optString("tunnelUrl");
                l.token = o.optString("token");
                l.weight = o.optInt("weight");
                result.add(l);
            }
        } catch (Throwable t) {
            Log.w("TunnelWebProxy", "load saved tunnel lines failed", t);
        }
        return result;
    }

    /**
     * 申请隧道代理；forceNewTunnel 时丢弃当前线路，重新拉线路竞速。
     */
    public void startProxy(Object client, boolean forceNewTunnel,
                                 ProxyCallback callback) {
        // The page is registered before any check, so it stays registered even when support is
        // missing.
        if (client != null) webViewClients.add(client);

        if (!isProxyOverrideSupported()) {
            String err = "当前系统 WebView 不支持代理";
            sendErrorReport("", err);
            if (callback != null) callback.onProxyFailed(err);
            return;
        }

        // Forcing drops the endpoint and stops the local proxy but leaves any WebView override in
        // place until applyProxyOverride replaces it.
        if (forceNewTunnel) {
            activeTunnel = new TunnelEndpoint("", "");
            activeTunnelName = "";
            stopLocalProxy();
        } else if (proxyActive && localProxy != null) {
            // 已就绪直接回调；ProxyController 是进程全局的。
            if (callback != null) callback.onProxyReady(activeTunnelName);
            return;
        }
        // The callback is queued before the connecting check, so concurrent requests share one
        // connection attempt.
        if (callback != null) pendingCallbacks.add(callback);
        if (connecting) return;
        connecting = true;

        if (activeTunnel.isValid()) {
            // rebuildAfterResume sets this only after its own probe found the line alive, so a
            // second probe is skipped here.
            if (rebuildFromResume) {
                rebuildFromResume = false;
                applyProxyOverride();
                return;
            }
            // 先探测当前线路是否仍可用，可用则复用
            final TunnelEndpoint endpoint = activeTunnel;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocking probe; it runs on its own thread and posts the result back to the
                    // main looper.
                    final boolean reachable = TunnelRace.isTunnelReachable(endpoint.url, endpoint.token);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The endpoint is reused only if it answered and was not replaced
                            // meanwhile; otherwise lines are resolved again without forcing.
                            if (reachable && activeTunnel == endpoint) {
                                applyProxyOverride();
                            } else {
                                activeTunnel = new TunnelEndpoint("", "");
                                activeTunnelName = "";
                                connectTunnels(false);
                            }
                        }
                    });
                }
            }, "tunnel-reuse-probe").start();
        } else {
            connectTunnels(forceNewTunnel);
        }
    }

    // 回前台检测序号，用于丢弃过期的检测结果
    private int resumeSeq;
    /**
     * Marks a resume rebuild so onTunnelFailed labels its report accordingly.
     */
    private boolean rebuilding;
    private boolean rebuildFromResume;
    private long backgroundAt;

    private void connectTunnels(boolean forceNewTunnel) {
        resolveTunnelLines(forceNewTunnel, new LinesCallback() {
            @Override
            public void onLinesResult(List<TunnelLineResp> lines, String source, String error) {
                // Line state is updated even for an empty list, so reports show a count of zero
                // and the source.
                updateLinesState(lines, source);
                if (lines != null && !lines.isEmpty()) {
                    raceTunnels(lines, 1);
                } else {
                    onTunnelFailed("", TextUtils.isEmpty(error) ? "暂无可用隧道线路" : error);
                }
            }
        });
    }

    private void updateLinesState(List<TunnelLineResp> lines, String source) {
        linesSource = source;
        linesCount = lines == null ? 0 : lines.size();
        StringBuilder sb = new StringBuilder();
        if (lines != null) {
            for (TunnelLineResp line : lines) {
                if (line == null) continue;
                if (sb.length() > 0) sb.append("; ");
                sb.append(line.name).append(' ').append(line.tunnelUrl);
            }
        }
        linesSummary = sb.toString();
    }

    /**
     * 某个页面不再使用代理时调用；所有使用者都释放后才清除代理覆盖并停止本地代理。
     */
    public void releaseClient(Object client) {
        // Teardown happens only when the last page leaves; queued callbacks are not dropped here
        // but are discarded later by applyProxyOverride.
        if (client != null) webViewClients.remove(client);
        if (!webViewClients.isEmpty()) return;
        clearProxyOverride();
        stopLocalProxy();
    }

    /**
     * The first round gives the race 4000 ms; if it fails, a second round on the same lines gets
     * 8000 ms before the failure is reported.
     */
    private void raceTunnels(List<TunnelLineResp> lines, final int round) {
        // 首轮较短，失败后第二轮再试。
        TunnelRace.raceTunnels(lines, round == 1 ? 4000 : 8000, new TunnelRace.RaceCallback() {
            @Override
            public void onSuccess(TunnelLineResp tunnel) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activeTunnel = new TunnelEndpoint(tunnel.tunnelUrl, tunnel.token);
                        // Falls back to the tunnel URL when the line has no name.
                        activeTunnelName = TextUtils.isEmpty(tunnel.name)
                                ? tunnel.tunnelUrl : tunnel.name;
                        applyProxyOverride();
                    }
                });
            }

            @Override
            public void onFailure(final String error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (round == 1) {
                            Log.w("TunnelWebProxy", "tunnel race round 1 failed ("
                                    + error + "), retry round 2");
                            raceTunnels(lines, 2);
                        } else {
                            onTunnelFailed("",
                                    "隧道线路全部不可用（两轮）：" + (TextUtils.isEmpty(error)
                                            ? "all tunnels unreachable" : error));
                        }
                    }
                });
            }
        });
    }

    private void applyProxyOverride() {
        // 竞速 / 复用探测期间页面都已释放：不启动本地代理，等待的回调作废
        if (webViewClients.isEmpty()) {
            // Resets connecting and drops queued callbacks without calling them, so a later
            // startProxy starts over.
            connecting = false;
            pendingCallbacks.clear();
            return;
        }
        // 确保本地代理运行
        try {
            // An existing local proxy and its port are reused; only a missing one is started.
            if (localProxy == null) {
                localProxy = new LocalTunnelProxy(this, null);
                localPort = localProxy.start();
            }
        } catch (IOException e) {
            stopLocalProxy();
            onTunnelFailed("本地代理启动失败", "本地代理启动失败");
            return;
        }

        // The "*" rule sends every host to the loopback port.
        ProxyConfig config = new ProxyConfig.Builder()
                .addProxyRule("http://127.0.0.1:" + localPort, "*")
                .build();

        // Posting to mainHandler makes the completion run on the main thread, like the other state
        // changes.
        Executor executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        };

        try {
            // Set before the call, so clearProxyOverride can undo it even if the completion never
            // runs.
            proxyOverrideSet = true;
            ProxyController.getInstance().setProxyOverride(config, executor, new Runnable() {
                @Override
                public void run() {
                    // Ready only once the override has taken effect; queued callbacks are released
                    // here and not earlier.
                    proxyActive = true;
                    flushPendingCallbacks();
                }
            });
        } catch (Exception e) {
            // Failing to set the override also stops the local proxy and fails with empty source
            // and error text.
            stopLocalProxy();
            onTunnelFailed("", "");
        }
    }

    /**
     * 不允许直连时使用：WebView 仍指向 127.0.0.1 本地代理，
     * 隧道恢复前请求失败，不会直连。
     */
    private void enterFailClosed() {
        activeTunnel = new TunnelEndpoint("", "");
        activeTunnelName = "";
        // With proxyActive false, isProxyReady is false and startProxy will not short-circuit to
        // ready.
        proxyActive = false;
        if (webViewClients.isEmpty()) return;   // 没人在用代理 不需要启动本地代理
        try {
            if (localProxy == null) {
                localProxy = new LocalTunnelProxy(this, null);
                localPort = localProxy.start();
            }
        } catch (IOException e) {
            Log.w("TunnelWebProxy", "fail-closed proxy start failed", e);
            // If the local proxy cannot start, no override is set and the field is left empty.
            localProxy = null;
            localPort = 0;
            return;
        }
        ProxyConfig config = new ProxyConfig.Builder()
                .addProxyRule("http://127.0.0.1:" + localPort, "*")
                .build();
        try {
            proxyOverrideSet = true;
            ProxyController.getInstance().setProxyOverride(config, new Executor() {
                @Override
                public void execute(Runnable command) {
                    mainHandler.post(command);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    Log.i("TunnelWebProxy", "fail-closed: WebView proxy -> 127.0.0.1:"
                            + localPort + " (503 until tunnel is back)");
                }
            });
        } catch (Exception e) {
            Log.w("TunnelWebProxy", "fail-closed setProxyOverride failed", e);
        }
    }

    /**
     * 清除 WebView 的代理覆盖（仅在曾设置过时）。
     * 本地代理由 {@link #stopLocalProxy()} 停止。
     */
    private void clearProxyOverride() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return;
        // No-op when no override was ever requested.
        if (!proxyActive && !proxyOverrideSet) return;
        // Flags are reset before the call, so an exception from it still leaves them cleared.
        proxyActive = false;
        proxyOverrideSet = false;
        try {
            Executor executor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    mainHandler.post(command);
                }
            };
            ProxyController.getInstance().clearProxyOverride(executor, new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Does not remove the WebView override; callers that need that also call clearProxyOverride.
     */
    private void stopLocalProxy() {
        if (localProxy != null) {
            localProxy.close();
            localProxy = null;
        }
        localPort = 0;
        proxyActive = false;
    }

    // ==================== 回前台线路检测 ====================

    /**
     * 回前台线路检测：本地代理失效或后台过久时，在后台线程探测线路后决定是否重建。
     */
    private void checkOnResume() {
        // Reading and resetting the timestamp means each background period triggers at most one
        // check.
        long backgroundStart = backgroundAt;
        backgroundAt = 0L;
        if (backgroundStart <= 0L) return;
        // Checks only when pages use a proxy that is ready and no connection attempt is running.
        if (!webViewClients.isEmpty() && !connecting && proxyActive && localProxy != null) {
            final long backgroundMs = SystemClock.elapsedRealtime() - backgroundStart;
            final LocalTunnelProxy proxy = localProxy;
            final TunnelEndpoint endpoint = activeTunnel;
            final int seq = ++resumeSeq;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean proxyAlive = proxy.isAlive(1500);
                    boolean stale = backgroundMs >= RESUME_CHECK_STALE_MS;
                    // A live local proxy after a short absence needs no further probing.
                    if (proxyAlive && !stale) {
                        Log.i("TunnelWebProxy", "resume check: tunnel ok, background "
                                + backgroundMs / 1000L + "s, tunnels=" + proxy.getTunnelSummary());
                        return;
                    }
                    // The line is probed only when a rebuild is already due; an invalid endpoint
                    // counts as dead.
                    final boolean lineAlive = endpoint.isValid()
                            && TunnelRace.isTunnelReachable(endpoint.url, endpoint.token);
                    final String reason = (proxyAlive ? "" : "local proxy dead; ")
                            + "background " + backgroundMs / 1000L + ""
                            + (stale ? " (>= stale threshold)" : "")
                            + ", line " + (lineAlive ? "" : "dead");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rebuildAfterResume(seq, proxy, lineAlive, reason);
                        }
                    });
                }
            }, "tunnel-resume-check").start();
        }
    }

    /**
     * 状态未变时重建隧道；线路仍可用则复用线路，否则重新拉线路。
     */
    private void rebuildAfterResume(int seq, LocalTunnelProxy proxy,
                                     boolean tunnelLineAlive, String reason) {
        // Skips when a newer check started, the local proxy changed, every page left, or a
        // connection is running.
        if (seq != resumeSeq || localProxy != proxy
                || webViewClients.isEmpty() || connecting) {
            Log.i("TunnelWebProxy", "resume check: state changed, skip rebuild (" + reason + ")");
            return;
        }
        Log.i("TunnelWebProxy", "resume check: rebuild tunnel (" + reason + ")");
        // Snapshot taken before restarting, so only pages present now are notified; notifyClients
        // also re-checks that they are still registered.
        final List<Object> clients = new ArrayList<>(webViewClients);
        stopLocalProxy();
        rebuilding = true;
        // A live line makes startProxy reuse the endpoint without probing; a dead one forces a
        // fresh line race.
        rebuildFromResume = tunnelLineAlive;
        startProxy(null, !tunnelLineAlive, new ProxyCallback() {
            @Override
            public void onProxyReady(String tunnelName) {
                rebuilding = false;
                notifyClients(clients, true, tunnelName);
            }

            @Override
            public void onProxyFailed(String error) {
                rebuilding = false;
                // When direct access is forbidden, onTunnelFailed has already entered fail-closed,
                // so the override is kept.
                if (isDirectAllowed()) clearProxyOverride();
                notifyClients(clients, false, error);
            }
        });
    }

    private void notifyClients(List<Object> clients, boolean ready, String msg) {
        for (Object c : clients) {
            // Only pages still registered and implementing ProxyStateListener are told.
            if (webViewClients.contains(c) && c instanceof ProxyStateListener) {
                ((ProxyStateListener) c).onProxyChanged(ready, msg);
            }
        }
    }

    /**
     * 页面为 http(s) 时检查是否有用户输入，没有输入才 reload；其它页面执行 fallback。
     */
    public static void reloadIfNoUserInput(WebView webView, Runnable fallback) {
        // The script returns true when an editable element has focus or any field differs from its
        // default; script errors count as no input. Non-http(s) pages run the fallback instead.
        if (webView == null) return;
        String url = webView.getUrl();
        if (!TextUtils.isEmpty(url) && (url.startsWith("https://") || url.startsWith("http://"))) {
            webView.evaluateJavascript("(function(){try{var a=document.activeElement;if(a&&(a.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(a.tagName)))return true;var els=document.querySelectorAll('input,textarea,select');for(var i=0;i<els.length;i++){var e=els[i],t=(e.type||'').toLowerCase();if(/^(hidden|submit|button|reset|image|file)$/.test(t))continue;if(t==='checkbox'||t==='radio'){if(e.checked!==e.defaultChecked)return true;continue;}if(e.tagName==='SELECT'){for(var j=0;j<e.options.length;j++){if(e.options[j].selected!==e.options[j].defaultSelected)return true;}continue;}if(e.value!==e.defaultValue)return true;}return false;}catch(x){return false;}})()",
                    value -> onUserInputChecked(webView, value));
            return;
        }
        if (fallback != null) fallback.run();
    }

    private static void onUserInputChecked(WebView webView, String result) {
        // The result arrives JSON-encoded, so any value except "true", including "null", leads to
        // a reload.
        if ("true".equals(result)) {
            Log.i("TunnelWebProxy", "resume check: page has user input, keep it (no reload)");
            return;
        }
        Log.i("TunnelWebProxy", "resume check: reload current page " + webView.getUrl());
        // The time is recorded so a reload failure reported soon after can be retried once.
        reloadTimes.put(webView, SystemClock.elapsedRealtime());
        webView.reload();
    }

    /**
     * 重建后 reload 失败时，在时间窗口内延迟重试一次。
     */
    public static void retryReloadAfterRebuild(WebView webView) {
        if (webView == null) return;
        // Removing the entry limits each recorded reload to one retry.
        Long t = reloadTimes.remove(webView);
        // Example: reload at t, failure reported at t + 70000 ms, which is over 60000 ms, so no
        // retry.
        if (t == null || SystemClock.elapsedRealtime() - t > RELOAD_GUARD_WINDOW_MS) return;
        Log.i("TunnelWebProxy", "resume check: reload after rebuild failed, retry once in "
                + RELOAD_RETRY_DELAY_MS + "ms");
        webView.postDelayed(new Runnable() { @Override public void run() { webView.reload(); } },
                RELOAD_RETRY_DELAY_MS);
    }

    private void flushPendingCallbacks() {
        connecting = false;
        // Copying before iterating lets a callback call startProxy and queue a new callback
        // safely.
        List<ProxyCallback> cbs = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (ProxyCallback cb : cbs) cb.onProxyReady(activeTunnelName);
    }

    private void onTunnelFailed(String source, String error) {
        connecting = false;
        Log.w("TunnelWebProxy", "tunnel unavailable [" + source + "] " + error
                + " (allowDirect=" + isDirectAllowed() + ")");
        // 不允许直连时保持 WebView 指向本地代理（fail-closed）
        if (!isDirectAllowed()) {
            // Fail-closed also clears the endpoint, so later requests race lines again.
            enterFailClosed();
        }
        // 回前台重建失败时标为重建失败，原来源并入错误信息
        String reason = rebuilding ? "回前台重建失败" : source;
        // During a rebuild, the original source is prefixed to the error text.
        sendErrorReport(reason, (rebuilding ? source + "" : "") + error);
        List<ProxyCallback> cbs = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (ProxyCallback cb : cbs) cb.onProxyFailed(error);
    }

    // ==================== 主动探测 ====================

    /**
     * 在后台线程探测当前线路（至少间隔 VERIFY_MIN_INTERVAL_MS），
     * 线路不通且状态未变时执行 onDead。
     */
    public void verifyTunnel(Runnable onDead) {
        long now = SystemClock.elapsedRealtime();
        // Runs only with a callback, no probe or connection in progress, a ready proxy, and at
        // least 5000 ms since the last probe.
        if (onDead != null && !verifying && !connecting && isProxyReady()
                && now - lastVerifyAt >= VERIFY_MIN_INTERVAL_MS) {
            verifying = true;
            lastVerifyAt = now;
            final TunnelEndpoint endpoint = activeTunnel;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean reachable = TunnelRace.isTunnelReachable(endpoint.url, endpoint.token);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            verifying = false;
                            // onDead runs only if the same endpoint is still active and pages
                            // still use it.
                            if (!reachable && activeTunnel == endpoint && !webViewClients.isEmpty()) {
                                onDead.run();
                            }
                        }
                    });
                }
            }, "tunnel-verify").start();
        }
    }

    /**
     * "" after a successful line fetch, otherwise the last failure text; included in error
     * reports.
     */
    private String configError = "";
    private int linesCount = 0;
    private String linesSummary = "";
    /**
     * Source of the last line set: "api", "cache" or "none".
     */
    private String linesSource = "none";

    /**
     * 页面错误上报。
     */
    public void reportError(String source, String error) {
        sendErrorReport(source, error);
    }

    /**
     * 上报错误，附带线路、WebView、页面与设备信息。
     */
    private void sendErrorReport(String source, String error) {
        try {
            boolean allowDirect = isDirectAllowed();
            // The tag summarizes source, direct-access mode, line count and source, WebView
            // version and tunnel host.
            String tag = "[" + source + "]"
                    + ("拉线路失败-用本地线路".equals(source)
                    ? "→改用本地存的线路继续"
                    : allowDirect ? "" : "→错误页不直连")
                    + "" + linesCount + "(" + linesSource + ")"
                    + " WebView " + TunnelReporter.getWebViewVersion()
                    + "" + TunnelReporter.getTunnelHost();
            StringBuilder sb = new StringBuilder();
            // Pages are listed by class name only.
            for (Object c : webViewClients) {
                if (sb.length() > 0) sb.append(',');
                sb.append(c == null ? "?" : c.getClass().getSimpleName());
            }
            String detail = "err=" + error
                    + "\nconfigErr=" + configError
                    + "\nlines=" + linesSummary
                    + "\npages=" + sb
                    + "" + Build.VERSION.SDK_INT + " " + Build.MANUFACTURER + " " + Build.MODEL
                    + "\nallowDirect=" + allowDirect;
            // Reporting goes through the throttled reporter, and any Throwable is swallowed so a
            // report never breaks the caller.
            TunnelReporter.reportThrottled(source, tag, detail, linesError);
        } catch (Throwable ignored) {}
    }
}
