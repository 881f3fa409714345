/*
 * Chooses the API host the app talks to, either at cold start or when the running host is judged
 * dead. It races HEAD/GET probes against seed hosts, previously learned hosts and hosts carried in
 * encrypted, signed DNS TXT records fetched over DNS-over-HTTPS. resolve and coldStart build a
 * seed list and start a Resolution; trySwap does the same after a debounce on shared static flags
 * and a backoff that notifySwapDone adjusts. Each Resolution gives the last chosen (sticky) host
 * up to 6 s, otherwise takes the fastest candidate 1 s after the first arrives or once every
 * source is exhausted, all capped at 20 s. Finishing cancels outstanding calls, copies login
 * cookies, stores the choice and posts the callback on the main thread.
 */
package com.nortanex.httpclient.apihost;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lzy.okgo.cookie.store.CookieStore;
import com.nortanex.httpclient.utils.LogReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tunnel.net.AppApiConfig;
import tunnel.net.AppHttpHolder;

/**
 * 入口主机引导解析器。
 *
 * <p>并发探测各路来源（seed、已学到的主机、DoH TXT 记录），按最快结果选定 API 入口。
 * TXT 载荷的校验与记录由 {@link BootstrapDecoder} / {@link BootstrapStore} 负责。
 *
 * <p>回调切回主线程。
 */
public final class ApiHostResolver {
    private ApiHostResolver() {
    }

    /** 冷启动引导结束回调。resolved=true 表示真的查到了；false 表示沿用或兜底。 */
    public interface ResolvedCallback {
        void onResolved(String apiHost, boolean resolved);
    }

    /** 运行中换入口结束回调。apiHost=null 表示未切换（各路都不通，或 API 根已被别处改掉）。 */
    public interface DoneCallback {
        void onDone(String apiHost, String reason);
    }

    /**
     * 内置 DoH 服务器地址（直连 IP，无需先解析域名）。配置的 DoH 列表为空时使用。
     */
    static final String[] SEED_URLS = {
            "https://1.1.1.1/dns-query",
            "https://8.8.8.8/dns-query",
            "https://223.5.5.5/dns-query",
            "https://1.12.12.12/dns-query",
            "https://9.9.9.9/dns-query",
            "https://1.0.0.1/dns-query",
            "https://8.8.4.4/dns-query",
            "https://223.6.6.6/dns-query",
            "https://120.53.53.53/dns-query",
    };

    // ---------------------------------------------------------------------------------------
    // 公开入口
    // ---------------------------------------------------------------------------------------

    /**
     * 冷启动引导：并发探测各路来源，选出入口后回调；全程有总时长上限（见 {@link Resolution}）。
     *
     * @param seedHost 额外的种子主机，与默认主机一起探测。
     */
    public static void resolve(String seedHost, @NonNull final ResolvedCallback callback) {
        // The caller's seed goes in before the default host, so it is probed first and wins
        // latency ties in fastestCandidate, which keeps the earliest host on equal times.
        List<String> seeds = new ArrayList<>();
        // addHost drops invalid and duplicate hosts, so a null seedHost, or one that normalizes to
        // the default host, leaves a one-element list.
        addHost(seeds, seedHost);
        addHost(seeds, AppApiConfig.getDefaultHost());
        coldStart(seeds, callback);
    }

    /**
     * 以给定主机为种子跑冷启动引导；种子全部无效时用默认主机。
     */
    public static void coldStart(List<String> hosts, final ResolvedCallback callback) {
        // Hosts are normalized and de-duplicated again here, because coldStart is also public and
        // can be called with a raw list.
        List<String> seeds = new ArrayList<>();
        for (String host : hosts) {
            addHost(seeds, host);
        }
        // An empty or all-invalid input still yields one seed, so a Resolution always has at least
        // the default host to probe.
        if (seeds.isEmpty()) {
            addHost(seeds, AppApiConfig.getDefaultHost());
        }
        // The flag is raised before any probe starts, so a trySwap arriving during cold start is
        // refused; Resolution.finish clears it on the cold-start path.
        synchronized (ApiHostResolver.class) {
            coldStartActive = true;
        }
        // With swapFrom null, probing never excludes a dead host, and finish takes the cold-start
        // branch that reports through callback.
        new Resolution(seeds, callback, null, null, null).start();
    }

    /**
     * 运行中换入口：当前 API 主机被判定挂掉时，重新解析入口并切换过去。
     *
     * @return true=已启动解析；false=本轮跳过（主机无效、已有解析在跑或仍在退避期内）。
     */
    public static boolean trySwap(@Nullable String currentApiHost,
            @NonNull String reason,
            @NonNull final DoneCallback doneCallback) {
        // The host is normalized so that sameHost comparisons against probe results use the same
        // form; an invalid current host means there is nothing to swap away from.
        String failed = HostNormalizer.normalize(currentApiHost);
        if (!HostNormalizer.isValid(failed)) {
            return false;
        }

        // elapsedRealtime is monotonic, so the backoff is unaffected by changes to the wall clock.
        long now = SystemClock.elapsedRealtime();

        // 防抖：冷启动或换入口在跑、或距上次不足退避时长时跳过。
        synchronized (ApiHostResolver.class) {
            if (coldStartActive || swapActive) {
                Log.i(TAG, "运行中换入口跳过（"
                        + (coldStartActive ? "冷启动引导在跑" : "已经在跑")
                        + "）：" + reason);
                return false;
            }
            // lastSwapAt of -1 means no swap has run yet, and MAX_VALUE lets the first one
            // through. Example: backoff 120000 and the last swap started 90000 ms ago gives 90000
            // < 120000, so the call is skipped and logs "90s < 120s".
            long sinceLast = lastSwapAt < 0 ? Long.MAX_VALUE : (now - lastSwapAt);
            if (sinceLast < swapBackoffMs) {
                Log.i(TAG, "运行中换入口跳过（距上次 " + (sinceLast / 1000) + "s < "
                        + (swapBackoffMs / 1000) + "s）：" + reason);
                return false;
            }
            // Both flags and the timestamp change in the same locked block, so two concurrent
            // callers cannot both start a swap. Backoff is measured from the start of the previous
            // swap, not its end.
            swapActive = true;
            lastSwapAt = now;
        }

        final String failedHost = failed;
        List<String> seeds = new ArrayList<>();
        // Only the default host is seeded. Learned hosts and TXT hosts are added inside the
        // Resolution, and probeHost filters out failedHost.
        addHost(seeds, AppApiConfig.getDefaultHost());
        // The wrapper resets swapActive and adjusts the backoff before the caller's callback runs.
        DoneCallback swapDone = (host, result) -> notifySwapDone(doneCallback, host, result);
        try {
            new Resolution(seeds, null, failedHost, reason, swapDone).start();
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "运行中换入口启动失败: " + e);
            synchronized (ApiHostResolver.class) {
                swapActive = false;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // 生命周期 / 防抖
    // ---------------------------------------------------------------------------------------

    private static final String TAG = "ApiHostResolver";

    /** 运行中换入口两次之间相距至少多久（ms）：成功后回到 60s，失败翻倍，封顶 5 分钟。 */
    private static long swapBackoffMs = 60_000L;

    /**
     * Guarded by the class monitor. It is true from coldStart until the cold-start branch of
     * Resolution.finish.
     */
    private static boolean coldStartActive;
    /**
     * Guarded by the class monitor. It is true from a successful trySwap until notifySwapDone.
     */
    private static boolean swapActive;
    /**
     * -1 means no swap has started yet; otherwise it holds the elapsedRealtime at which the last
     * swap began.
     */
    private static long lastSwapAt = -1L;

    /**
     * Runs on the main thread, because deliverSwap is posted through the Resolution's handler. A
     * successful swap resets the backoff to 60 s; each failure doubles it up to the cap: 60 s →
     * 120 s → 240 s → 300 s → 300 s.
     */
    private static void notifySwapDone(DoneCallback done, String apiHost, String reason) {
        synchronized (ApiHostResolver.class) {
            swapActive = false;
            swapBackoffMs = (apiHost != null)
                    ? 60_000L
                    : Math.min(swapBackoffMs * 2L, 300_000L);
        }
        // The caller's callback is invoked outside the lock, so it may call trySwap or isBusy
        // without deadlock.
        done.onDone(apiHost, reason);
    }

    /**
     * static synchronized locks the same class monitor as the synchronized(ApiHostResolver.class)
     * blocks, so it sees consistent flags.
     */
    static synchronized boolean isBusy() {
        return coldStartActive || swapActive;
    }

    // ---------------------------------------------------------------------------------------
    // 构建块（均 package-private）
    // ---------------------------------------------------------------------------------------

    /** TXT 查询名列表，支持逗号、分号或空白分隔。 */
    @NonNull
    static List<String> loadTxtHosts() {
        // The raw value is split on the separators; each name is normalized, and empty or repeated
        // names are dropped. Any exception returns whatever was collected so far, and an empty
        // list makes queryDohTxtRecords skip DoH entirely.
        List<String> out = new ArrayList<>();
        try {
            String raw = "_txt.bootstrap.example";
            for (String item : raw.split("[,;\\s]+")) {
                String host = BootstrapDecoder.normalizeHost(item);
                if (!host.isEmpty() && !out.contains(host)) {
                    out.add(host);
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** TXT 载荷的 AES 解密密钥（32 字节）；长度不对返回 null。 */
    @Nullable
    static byte[] loadAesKey() {
        // Only a successful decode of exactly 32 bytes is returned. Any other length, or a decode
        // failure, yields null, which also disables the TXT lookup.
        try {
            byte[] key = BootstrapDecoder.base64Decode("3S8doOXc5CLEPJmka0N0BPjl1+EfYXBRJxvUe16rj7k=");
            if (key != null && key.length == 32) {
                return key;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** TXT 验签公钥（65 字节）；长度不对返回 null。 */
    @Nullable
    static byte[] loadEcPublicKey() {
        // As with the AES key, only exactly 65 decoded bytes are accepted, and null disables the
        // TXT lookup.
        try {
            byte[] key = BootstrapDecoder.base64Decode(
                    "BKu+33O3EBsDO+XJ2DTXAVQH882lMUd78qg5f66h91f+Glrc5mO/y0ccB/fesGRB4R14iEhGq/obMUmafOqCF1M=");
            if (key != null && key.length == 65) {
                return key;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** DoH 服务器列表。配置为空时退回内置的 {@link #SEED_URLS}。 */
    @NonNull
    static List<String> dohServers() {
        String raw = System.getProperty("michat.doh.servers", "");
        List<String> out = new ArrayList<>();
        try {
            for (String item : raw.split("[,;\\s]+")) {
                if (item.startsWith("https://") || item.startsWith("http://")) {
                    out.add(item);
                }
            }
        } catch (Throwable ignored) {
        }
        // Arrays.asList returns a fixed-size view backed by SEED_URLS; queryDohTxtRecords only
        // reads it.
        return out.isEmpty() ? Arrays.asList(SEED_URLS) : out;
    }

    /**
     * 换主机时复制登录 cookie，避免用户被踢回登录页。原主机为 null（启动期）时跳过。
     */
    static void copyCookies(@Nullable String from, @Nullable String to) {
        try {
            // HttpUrl.parse returns null for the empty string, so a null or unparsable source or
            // target ends the copy. The same-host check compares host names only, ignoring scheme
            // and port.
            HttpUrl fromUrl = HttpUrl.parse(from != null ? from : "");
            HttpUrl toUrl = HttpUrl.parse(to != null ? to : "");
            if (fromUrl == null || toUrl == null || fromUrl.host().equalsIgnoreCase(toUrl.host())) {
                return;
            }

            CookieStore store = AppHttpHolder.getInstance().getHttpClient().getCookieStore();
            // Only cookies the store matches for the old host's URL are copied.
            List<Cookie> cookies = store.getCookie(fromUrl);
            if (cookies == null || cookies.isEmpty()) {
                return;
            }

            long now = System.currentTimeMillis();
            int copied = 0;
            for (Cookie old : cookies) {
                // Expired persistent cookies are skipped; session cookies, which have no expiry to
                // check, are always copied.
                if (old.persistent() && old.expiresAt() <= now) {
                    continue;
                }

                // Each cookie is rebuilt as host-only on the new host, so it is sent only to that
                // exact host. The original domain attribute is not carried over.
                Cookie.Builder builder = new Cookie.Builder()
                        .name(old.name())
                        .value(old.value())
                        .hostOnlyDomain(toUrl.host())
                        .path(old.path());
                if (old.persistent()) {
                    builder.expiresAt(old.expiresAt());
                }
                if (old.secure()) {
                    builder.secure();
                }
                if (old.httpOnly()) {
                    builder.httpOnly();
                }
                store.saveCookie(toUrl, builder.build());
                copied++;
            }
            Log.i(TAG, "API 主机 " + fromUrl.host() + " → " + toUrl.host() + "，复制 cookie " + copied + " 个");
        } catch (Throwable e) {
            Log.w(TAG, "复制 cookie 失败（用户可能要重新登录）: " + e);
        }
    }

    /** 构建一个探测请求（HEAD 或 GET），带 X-Tio-Mark。 */
    @NonNull
    static Request buildRequest(@NonNull String configUrl, boolean connectProbe) {
        // Every probe carries the same mark both as this header and as the query parameter added
        // in buildConfigUrl.
        Request.Builder builder = new Request.Builder()
                .url(configUrl)
                .header("Accept", "*/*")
                .header("X-Tio-Mark", mark());
        // The first attempt is a HEAD; probeHost falls back to a GET with the same URL when the
        // HEAD fails for a non-network reason.
        return (connectProbe ? builder.head() : builder.get()).build();
    }

    /** 拼探测地址：主机根 + 配置路径 + mark。 */
    @NonNull
    static String buildConfigUrl(@NonNull String apiHostRoot) {
        String configUrl = HostNormalizer.normalize(apiHostRoot) + "/mytio/config/apihost.tio_x";
        String mark = mark();
        if (TextUtils.isEmpty(mark)) {
            return configUrl;
        }

        HttpUrl parsed = HttpUrl.parse(configUrl);
        if (parsed == null) {
            // If OkHttp cannot parse the URL, the mark is appended by plain string concatenation
            // instead of proper query encoding.
            return configUrl + "?mark=" + mark;
        }
        return parsed.newBuilder().addQueryParameter("mark", mark).build().toString();
    }

    /** 探测请求带上的 mark。 */
    @NonNull
    public static String mark() {
        return "dhl_android";
    }

    /** 读响应头里的 X-Tio-Ah 新入口；没有或格式非法返回 null。 */
    @Nullable
    private static String extractApiHost(@NonNull Response response) {
        // A non-2xx response never yields a host, even when it carries the header.
        if (!response.isSuccessful()) {
            return null;
        }
        // Only the token extracted from the header is used; it must normalize to a valid host,
        // otherwise the response counts as a failure in enqueueProbe.
        String raw = HostNormalizer.extractToken(response.header("X-Tio-Ah"));
        String normalized = HostNormalizer.normalize(raw);
        return HostNormalizer.isValid(normalized) ? normalized : null;
    }

    private static String currentApiHost() {
        // The saved host is validated in its raw form before it is normalized. This is the
        // fallback used when every source fails or the deadline passes.
        String savedHost = AppApiConfig.getSavedHost();
        if (HostNormalizer.isValid(savedHost)) {
            return HostNormalizer.normalize(savedHost);
        }
        return HostNormalizer.normalize(AppApiConfig.getDefaultHost());
    }

    /**
     * Insertion order is kept and the first occurrence wins, which matters for probe order and
     * tie-breaking.
     */
    private static void addHost(List<String> list, @Nullable String host) {
        String normalized = HostNormalizer.normalize(host);
        if (HostNormalizer.isValid(normalized) && !list.contains(normalized)) {
            list.add(normalized);
        }
    }

    static boolean sameHost(@Nullable String left, @Nullable String right) {
        // A null side never matches. For a cold start, where swapFrom is null, the dead-host
        // checks in probeHost and onProbeSuccess therefore never trigger.
        if (left == null || right == null) {
            return false;
        }
        // Two forms are tried: equal ApiHostFailover bases match first; otherwise the
        // HostNormalizer forms are compared.
        String leftBase = ApiHostFailover.normalizeBase(left);
        String rightBase = ApiHostFailover.normalizeBase(right);
        if (leftBase != null && leftBase.equals(rightBase)) {
            return true;
        }
        return HostNormalizer.normalize(left).equals(HostNormalizer.normalize(right));
    }

    @NonNull
    static String hostWithPort(@Nullable String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url.trim());
        if (parsed == null) {
            return String.valueOf(url);
        }
        if (parsed.port() == HttpUrl.defaultPort(parsed.scheme())) {
            return parsed.host();
        }
        return parsed.host() + ":" + parsed.port();
    }

    @NonNull
    static String hostOf(@Nullable String url) {
        // Returns the lower-cased host. For strings OkHttp cannot parse, the scheme is stripped
        // and the value cut at the first '/', ':' or '?': "H:8080/x" gives "h", and null gives "".
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url.trim());
        if (parsed != null) {
            return parsed.host().toLowerCase(Locale.ROOT);
        }

        String value = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        int schemeIndex = value.indexOf("://");
        if (schemeIndex >= 0) {
            value = value.substring(schemeIndex + 3);
        }

        int end = value.length();
        // end ends up at the earliest of the three delimiters present, or the full length if none
        // occurs.
        for (char delimiter : new char[]{'/', ':', '?'}) {
            int index = value.indexOf(delimiter);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return value.substring(0, end);
    }

    private static String describe(@NonNull Throwable error) {
        // One level of cause is appended, and the text is cut to 240 characters so log lines and
        // reports stay bounded.
        String text = error.getClass().getSimpleName() + ": " + error.getMessage();
        Throwable cause = error.getCause();
        if (cause != null && cause != error) {
            text += " <- " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
        }
        return text.length() > 240 ? text.substring(0, 240) : text;
    }

    // ---------------------------------------------------------------------------------------
    // 一次解析的全部状态
    // ---------------------------------------------------------------------------------------

    /**
     * 一次解析（冷启动引导或运行中换入口）：并发探测各路来源，收集结果后选定入口。
     *
     * <p>共享状态都在锁内读写，OkHttp 回调来自不同线程。
     */
    private static final class Resolution {
        private final List<String> seeds;
        private final ResolvedCallback callback;
        /**
         * Non-null only for a runtime swap. It names the dead host, which is excluded both from
         * probing and from accepted results.
         */
        private final String swapFrom;
        private final String swapReason;
        private final DoneCallback doneCallback;
        /**
         * Probes allow 8 s per phase and 10 s per call and follow redirects; DoH queries use the
         * shorter dohClient and never follow redirects.
         */
        private final OkHttpClient probeClient;
        private final OkHttpClient dohClient;
        /**
         * The host the app used when the resolution began; login cookies are copied from it at
         * cold-start finish.
         */
        private final String prevHost;

        /**
         * Bound to the main looper, so the deadline, sticky timeout, retry and delayed DoH tasks,
         * and both user callbacks, all run on the main thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final long startedAt = SystemClock.elapsedRealtime();
        private final List<Call> calls = new ArrayList<>();
        /**
         * Holds bare lower-case host names of the seeds. onProbeSuccess and pickHost use it to
         * decide freshness and which URL to keep.
         */
        private final Set<String> seedHosts = new HashSet<>();
        /**
         * Learned URLs from earlier TXT payloads. They are probed at start, and a TXT-sourced
         * sticky host missing from this set is retired.
         */
        private final Set<String> learnedHosts = new HashSet<>();
        /**
         * Hosts in the order they were first registered for probing. Used to de-duplicate probes
         * and to break latency ties in favour of the earlier host.
         */
        private final List<String> orderedHosts = new ArrayList<>();
        /**
         * Successful probes, keyed by the probed host rather than the picked host.
         */
        private final Map<String, Candidate> candidates = new HashMap<>();
        /**
         * Per-run log, capped in log(); attached to warnings and LogReporter reports.
         */
        private final StringBuilder log = new StringBuilder();
        private final List<String> txtNames = ApiHostResolver.loadTxtHosts();
        private final byte[] txtAesKey = ApiHostResolver.loadAesKey();
        private final byte[] txtEcPublicKey = ApiHostResolver.loadEcPublicKey();

        /**
         * Set once, in finish. After that, new probes are refused and late callbacks are dropped.
         */
        private boolean finished;
        /**
         * True while start() is still enqueuing. It stops maybeFinish from declaring every source
         * exhausted just because no probe was registered yet.
         */
        private boolean seeding;
        /**
         * While true, maybeFinish waits. It is cleared by the sticky probe's failure, the 6 s
         * timeout or the deadline.
         */
        private boolean stickyPending;
        /**
         * Incremented once per host in probeHost and decremented exactly once when that probe
         * ends; a HEAD followed by a GET still counts as one probe.
         */
        private int pendingProbes;
        /**
         * Set to servers × names before any query goes out, and decremented by onDohDone.
         */
        private int txtPending;
        /**
         * Highest timestamp of an accepted TXT payload. Once it is above zero, DoH queries not yet
         * sent are skipped.
         */
        private long maxSerial;
        /**
         * Elapsed ms at which the first candidate arrived, or -1 if none has; maybeFinish waits
         * 1000 ms past it for faster results.
         */
        private long firstCandidateAt = -1L;
        /**
         * Records what happened to the previous entry ("dead", "none", "retired", a BootstrapFail
         * name or "slow"). It goes into the report title.
         */
        private String statusTag;
        private final String stickyHost;
        private final boolean stickyFromTxt;

        /**
         * The runnables are kept as fields so the same instances can be removed from the handler.
         */
        private final Runnable stickyTimeoutTask = this::onStickyTimeout;
        private final Runnable retryTask = this::maybeFinish;
        private final Runnable deadlineTask = this::onDeadline;

        Resolution(List<String> seeds, ResolvedCallback callback, String swapFrom, String swapReason,
                DoneCallback doneCallback) {
            this.seeds = seeds;
            this.callback = callback;
            this.swapFrom = swapFrom;
            this.swapReason = swapReason;
            this.doneCallback = doneCallback;
            probeClient = new OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .writeTimeout(8, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
            // newBuilder shares the probe client's connection pool and dispatcher, changing only
            // timeouts and redirect handling.
            dohClient = probeClient.newBuilder()
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .readTimeout(4, TimeUnit.SECONDS)
                    .writeTimeout(4, TimeUnit.SECONDS)
                    .callTimeout(5, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();
            for (String seed : seeds) {
                // Seeds are reduced to bare host names, so scheme and port differences do not
                // affect the freshness test.
                seedHosts.add(hostOf(seed));
            }
            for (String learned : BootstrapStore.loadLearnedUrls()) {
                learnedHosts.add(HostNormalizer.normalize(learned));
            }
            // A swap copies cookies from the dead host; a cold start copies them from whatever
            // host AppApiConfig currently holds.
            prevHost = swapFrom != null ? swapFrom : HostNormalizer.normalize(AppApiConfig.getApiHost());
            String sticky = HostNormalizer.normalize(BootstrapStore.loadStickyApi());
            stickyFromTxt = BootstrapStore.isStickyFromTxt();
            // During a swap, the stored sticky host is ignored and the race alone decides.
            if (swapFrom != null) {
                statusTag = "dead";
                sticky = null;
            } else if (!HostNormalizer.isValid(sticky)) {
                statusTag = "none";
                sticky = null;
            } else if (stickyFromTxt && !learnedHosts.contains(sticky)) {
                log("上次选中的 " + sticky + " 已不在 TXT 里，重新跑马");
                statusTag = "retired";
                sticky = null;
            }
            // stickyHost stays non-null only for a cold start with a valid, non-retired stored
            // host; in that case statusTag starts out null.
            stickyHost = sticky;
        }

        // ---------------------------------------------------------------------------------------
        // 各路起身
        // ---------------------------------------------------------------------------------------

        void start() {
            if (swapFrom != null) {
                log("运行中换入口开始（" + swapReason + "）挂掉的=" + swapFrom
                        + " seeds=" + seeds
                        + " txt=" + txtNames + " learned=" + learnedHosts);
            } else {
                log("开始 seeds=" + seeds
                        + " txt=" + txtNames
                        + " learned=" + learnedHosts
                        + " 上次选中=" + stickyHost);
            }
            // The 20 s cap is armed before anything else, so the run always ends even if no
            // callback ever arrives.
            handler.postDelayed(deadlineTask, 20000L);

            String sticky;
            // Both flags are set under the lock before any probe is enqueued, so an early callback
            // cannot finish the run prematurely.
            synchronized (this) {
                seeding = true;
                sticky = stickyHost;
                stickyPending = sticky != null;
            }
            if (sticky != null) {
                // The 6 s timer lets the race take over if the sticky host is slow to answer.
                handler.postDelayed(stickyTimeoutTask, 6000L);
                probeSticky();
            }

            // Seeds are registered before learned hosts, so they come first in orderedHosts and
            // win latency ties.
            for (String seed : seeds) {
                probeHost(seed, "seed");
            }
            for (String learned : learnedHosts) {
                probeHost(learned, "learned");
            }
            // DoH answers can register further probes later, via handleDohAnswer.
            queryDohTxtRecords();

            synchronized (this) {
                seeding = false;
            }
            // This call covers the case where nothing was started, for example all hosts invalid
            // and TXT disabled; the run then ends immediately with the fallback.
            maybeFinish();
        }

        private void probeSticky() {
            // The sticky probe is a single HEAD with no GET retry, and it is not added to
            // orderedHosts, so the same host may also be probed as a seed or learned host.
            String configUrl = buildConfigUrl(stickyHost);
            enqueueProbe(probeClient, buildRequest(configUrl, true), new BootstrapCallback() {
                @Override
                public void onSuccess(@NonNull String apiHost) {
                    // For the sticky host, stickyFromTxt takes the place of the fresh flag.
                    String picked = pickHost(stickyHost, apiHost, stickyFromTxt);
                    log("HEAD[上次] " + stickyHost + " ✓ → " + picked);
                    // A sticky success ends the whole run at once, without waiting for the race.
                    finish(picked, true, stickyFromTxt, "sticky");
                }

                @Override
                public void onFailure(@NonNull BootstrapFail fail, int code, @NonNull String message) {
                    log("HEAD[上次] " + configUrl + " ✗ " + fail + " " + message);
                    // An https sticky host that answered with any status from 1 to 499 is kept as
                    // "sticky-alive" with resolved=false; for example, a 200 without X-Tio-Ah or a
                    // 404 still counts. Network failures report code -1 and fall through.
                    if (code > 0 && code < 500 && stickyHost.startsWith("https://")) {
                        // 上次入口仍有 HTTP 应答（<500），直接沿用。
                        finish(stickyHost, false, stickyFromTxt, "sticky-alive");
                        return;
                    }
                    // Otherwise the sticky host is abandoned, the failure kind is recorded for the
                    // report, and the race decides.
                    synchronized (Resolution.this) {
                        stickyPending = false;
                        statusTag = fail.name();
                    }
                    maybeFinish();
                }
            });
        }

        private void probeHost(String host, String field) {
            String apiHost = HostNormalizer.normalize(host);
            if (!HostNormalizer.isValid(apiHost)) {
                return;
            }
            // 挂掉的那个不参与探测，免得又被选回来。
            if (sameHost(apiHost, swapFrom)) {
                log("跳过刚判定挂掉的 " + apiHost + "（" + field + "）");
                return;
            }
            // Registration happens under the lock, so a host reached both as a seed and through
            // TXT is probed only once, and nothing new starts after finish.
            synchronized (this) {
                if (finished || orderedHosts.contains(apiHost)) {
                    return;
                }
                orderedHosts.add(apiHost);
                pendingProbes++;
            }
            String configUrl = buildConfigUrl(apiHost);
            // Latency is measured from the start of the HEAD, so a result reached through the GET
            // fallback includes the time of the failed HEAD.
            long probeStart = SystemClock.elapsedRealtime();
            enqueueProbe(probeClient, buildRequest(configUrl, true), new BootstrapCallback() {
                @Override
                public void onSuccess(@NonNull String apiHostFound) {
                    onProbeSuccess(apiHost, apiHostFound, SystemClock.elapsedRealtime() - probeStart,
                            field);
                }

                @Override
                public void onFailure(@NonNull BootstrapFail fail, int code, @NonNull String message) {
                    log("HEAD[" + field + "] " + configUrl + " ✗ " + fail + " " + message);
                    // Network-level failures end the probe. Other failures, such as a response
                    // without a valid header, get one GET retry to the same URL.
                    if (fail.networkLevel()) {
                        onProbeFailure();
                        return;
                    }
                    enqueueProbe(probeClient, buildRequest(configUrl, false), new BootstrapCallback() {
                        @Override
                        public void onSuccess(@NonNull String apiHostFound) {
                            onProbeSuccess(apiHost, apiHostFound, SystemClock.elapsedRealtime() - probeStart,
                                    field);
                        }

                        @Override
                        public void onFailure(@NonNull BootstrapFail fail2, int code2, @NonNull String message2) {
                            log("GET[" + field + "] " + configUrl + " ✗ " + fail2 + " " + message2);
                            onProbeFailure();
                        }
                    });
                }
            });
        }

        private void onProbeSuccess(String host, String apiHostFound, long latencyMs, String field) {
            // A probe counts as fresh when the probed host is not one of the seeds, which is true
            // for learned and TXT hosts.
            boolean fresh = !seedHosts.contains(hostOf(host));
            String picked = pickHost(host, apiHostFound, fresh);
            // 解析出的入口就是刚挂掉的那个：按失败处理。
            if (sameHost(picked, swapFrom)) {
                log("HEAD[" + field + "] " + host + " ✓ " + latencyMs + "ms → " + picked + "（是挂掉的那个，不算）");
                onProbeFailure();
                return;
            }
            log("HEAD[" + field + "] " + host + " ✓ " + latencyMs + "ms → " + picked);
            synchronized (this) {
                // The counter is decremented even after finish, so every registered probe is
                // balanced.
                pendingProbes--;
                if (finished) {
                    return;
                }
                // The source reads "field@host", for example "seed@h"; finish keeps the part
                // before the first '@' for the report title.
                candidates.put(host, new Candidate(picked, latencyMs, fresh, field + "@" + hostOf(host)));
                if (firstCandidateAt < 0) {
                    firstCandidateAt = elapsedMs();
                }
            }
            maybeFinish();
        }

        private void onProbeFailure() {
            synchronized (this) {
                pendingProbes--;
            }
            maybeFinish();
        }

        /** 探测的不是 seed 主机、或响应头指回 seed 主机时用探测地址；否则用响应头带回的地址。 */
        private String pickHost(String probedHost, String apiHost, boolean fresh) {
            // A fresh probe always keeps the host that answered. For a seed probe, a header that
            // points at another seed also keeps the probed host; a header naming a non-seed host
            // redirects the choice to that header's host.
            return (fresh || seedHosts.contains(hostOf(apiHost))) ? probedHost : apiHost;
        }

        // ---------------------------------------------------------------------------------------
        // 收结果
        // ---------------------------------------------------------------------------------------

        private void maybeFinish() {
            // This runs from OkHttp threads and handler tasks alike. The decision is made under
            // the lock, while finish and rescheduling happen outside it.
            Candidate result = null;
            boolean allExhausted;
            long waitMs;
            synchronized (this) {
                if (finished) {
                    return;
                }
                if (stickyPending) {
                    // 上次选中的还在探测中，先等它（有 stickyTimeoutTask 兜底）。
                    return;
                }
                // Every source is exhausted only when start() has finished enqueuing and no probe
                // or DoH query is outstanding.
                allExhausted = !seeding && pendingProbes <= 0 && txtPending <= 0;
                if (candidates.isEmpty()) {
                    if (!allExhausted) {
                        return;
                    }
                    waitMs = 0L;
                } else if (allExhausted) {
                    waitMs = 0L;
                    result = fastestCandidate();
                    // allExhausted is cleared so that a run with a result does not also take the
                    // fallback branch below.
                    allExhausted = false;
                } else {
                    // Example: the first candidate arrived at 2300 ms and it is now 2800 ms, so
                    // waitMs is 500 and a retry is scheduled; at 3300 ms the fastest candidate so
                    // far is taken.
                    waitMs = firstCandidateAt + 1000L - elapsedMs();
                    if (waitMs > 0) {
                        result = null;
                    } else {
                        result = fastestCandidate();
                    }
                }
            }
            if (result != null) {
                finish(result.host, true, result.fresh, result.source);
            } else if (allExhausted) {
                log("各路都失败");
                finish(currentApiHost(), false, false, "fallback");
            } else if (waitMs > 0) {
                // Removing the previous retryTask leaves at most one pending retry, which then
                // fires at the latest computed time.
                handler.removeCallbacks(retryTask);
                handler.postDelayed(retryTask, waitMs);
            }
        }

        /**
         * Does nothing if the sticky probe already failed; a sticky success would already have
         * finished the run and removed this task.
         */
        private void onStickyTimeout() {
            synchronized (this) {
                if (!stickyPending) {
                    return;
                }
                stickyPending = false;
                statusTag = "slow";
            }
            log("上次选中的 6000ms 仍无结果，按跑马结果选");
            maybeFinish();
        }

        /**
         * Fires 20 s after start, unless finish removed it earlier. It stops waiting for the
         * sticky host and takes the fastest candidate so far. If there is none, it uses
         * currentApiHost with via "deadline", which finish does not store as sticky.
         */
        private void onDeadline() {
            Candidate result;
            synchronized (this) {
                stickyPending = false;
                result = fastestCandidate();
            }
            if (result != null) {
                log("总时长到 20000ms，用已到的最快结果");
                finish(result.host, true, result.fresh, result.source);
            } else {
                log("总时长到 20000ms，退回缓存/seed");
                finish(currentApiHost(), false, false, "deadline");
            }
        }

        /**
         * Must be called while holding the lock. Iterating orderedHosts with a strict '<' makes
         * ties go to the host registered first.
         */
        private Candidate fastestCandidate() {
            Candidate best = null;
            for (String host : orderedHosts) {
                Candidate candidate = candidates.get(host);
                if (candidate != null && (best == null || candidate.latencyMs < best.latencyMs)) {
                    best = candidate;
                }
            }
            return best;
        }

        // ---------------------------------------------------------------------------------------
        // 查 TXT 记录
        // ---------------------------------------------------------------------------------------

        private void queryDohTxtRecords() {
            // TXT lookup is skipped when there are no query names or either key failed to load.
            // txtPending then stays 0, so only probes decide exhaustion.
            if (txtNames.isEmpty() || txtAesKey == null || txtEcPublicKey == null) {
                log("TXT 没配置（查询名/密钥为空），跳过 DoH");
                return;
            }
            List<String> dohServers = dohServers();
            synchronized (this) {
                // The total is set up front, including the delayed queries. With the built-in nine
                // servers and one name, maybeFinish waits for all nine to report.
                txtPending = dohServers.size() * txtNames.size();
            }
            for (int i = 0; i < dohServers.size(); i++) {
                String server = dohServers.get(i);
                for (String name : txtNames) {
                    // Servers at index 0 to 4 are queried immediately; later servers start 1.5 s
                    // later, by which time an accepted payload may make them skip.
                    if (i < 5) {
                        queryDoh(server, name);
                    } else {
                        handler.postDelayed(() -> queryDohLater(server, name), 1500L);
                    }
                }
            }
        }

        private void queryDohLater(String server, String name) {
            queryDoh(server, name);
        }

        /**
         * Every path ends in one onDohDone call, except when track refuses the call because the
         * run has already finished.
         */
        private void queryDoh(String server, String txtName) {
            boolean skip;
            synchronized (this) {
                // The first accepted TXT payload wins: later queries are counted as done without
                // going out.
                skip = finished || maxSerial > 0;
            }
            HttpUrl parsed = HttpUrl.parse(server);
            if (skip || parsed == null) {
                onDohDone();
                return;
            }
            String host = parsed.host();

            HttpUrl url;
            try {
                // The wire-format query from ByteCodec.buildDnsQuery is base64-encoded into the
                // dns parameter, the GET form of DNS-over-HTTPS.
                url = parsed.newBuilder()
                        .addQueryParameter("dns", BootstrapDecoder.base64Encode(ByteCodec.buildDnsQuery(txtName)))
                        .build();
            } catch (IllegalArgumentException invalid) {
                log("TXT 查询名非法 " + txtName + "：" + invalid.getMessage());
                onDohDone();
                return;
            }
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("Accept", "application/dns-message")
                    .build();
            long queryStart = SystemClock.elapsedRealtime();
            Call call = dohClient.newCall(request);
            if (!track(call)) {
                return;
            }
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException error) {
                    BootstrapFail fail = BootstrapFail.classify(error);
                    // Cancellations, which come from finish, and failures that arrive after finish
                    // are not logged.
                    if (fail != BootstrapFail.CANCELED && !isFinished()) {
                        log("DoH " + host + " ✗ " + fail + " "
                                + (SystemClock.elapsedRealtime() - queryStart) + "ms " + describe(error));
                    }
                    onDohDone();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    long latencyMs = SystemClock.elapsedRealtime() - queryStart;
                    try {
                        String contentType = response.header("Content-Type", "");
                        ResponseBody body = response.body();
                        // Only a 200 response with a body and a dns-message content type is
                        // parsed. The early return still runs the finally block, which closes the
                        // response and counts the query as done.
                        if (response.code() != 200 || body == null
                                || contentType == null || !contentType.contains("dns-message")) {
                            log("DoH " + host + " ✗ HTTP " + response.code()
                                    + " " + contentType + " " + latencyMs + "ms");
                            return;
                        }
                        handleDohAnswer(host, txtName, ByteCodec.parseDnsMessage(body.bytes()), latencyMs);
                    } catch (Exception invalid) {
                        log("DoH " + host + " ✗ 应答解析失败 " + describe(invalid));
                    } finally {
                        // The finally block guarantees one onDohDone per response, whether parsing
                        // succeeds or throws.
                        response.close();
                        onDohDone();
                    }
                }
            });
        }

        private void handleDohAnswer(String host, String txtName, ByteCodec.DnsMessage message, long latencyMs) {
            // rcode 3 is reported as NXDOMAIN; any other empty answer is logged with its rcode.
            if (message.txtRecords.isEmpty()) {
                log("DoH " + host + " · "
                        + (message.rcode == 3 ? "NXDOMAIN" : "rcode=" + message.rcode + " 无 TXT")
                        + " " + latencyMs + "ms");
                return;
            }
            BootstrapDecoder.BootstrapPayload fresh = null;
            StringBuilder problems = new StringBuilder();
            // Every TXT record is tried. Invalid ones add their message to problems, and among
            // valid ones the highest timestamp wins: records with t=100 and t=120 give 120.
            for (String record : message.txtRecords) {
                try {
                    BootstrapDecoder.BootstrapPayload decoded =
                            BootstrapDecoder.decodePayload(txtName, record, txtAesKey, txtEcPublicKey);
                    if (fresh == null || decoded.timestamp > fresh.timestamp) {
                        fresh = decoded;
                    }
                } catch (IllegalArgumentException bad) {
                    problems.append(bad.getMessage()).append(';');
                }
            }
            if (fresh == null) {
                log("DoH " + host + " ✗ 记录无效（" + problems + "）" + latencyMs + "ms");
                return;
            }
            // saveLearnedUrls returns false for a payload older than one already seen, and such a
            // payload is discarded.
            if (!BootstrapStore.saveLearnedUrls(fresh)) {
                log("DoH " + host + " ✗ 载荷 t=" + fresh.timestamp + " 比见过的旧（疑似回放/解析器缓存），丢弃");
                return;
            }
            log("DoH " + host + " ✓ " + latencyMs + "ms t=" + fresh.timestamp + " " + fresh.urls);
            // Raising maxSerial makes queryDoh skip any query not yet sent.
            synchronized (this) {
                if (fresh.timestamp > maxSerial) {
                    maxSerial = fresh.timestamp;
                }
            }
            // TXT hosts are not seeds, so their probes are fresh and pickHost keeps the probed
            // host.
            for (String apiHost : fresh.urls) {
                probeHost(apiHost, "txt@" + host);
            }
        }

        private void onDohDone() {
            synchronized (this) {
                txtPending--;
            }
            maybeFinish();
        }

        // ---------------------------------------------------------------------------------------
        // 收尾
        // ---------------------------------------------------------------------------------------

        private void finish(String apiHost, boolean resolved, boolean fresh, String via) {
            // Only the first caller proceeds; later calls from racing callbacks or timers return
            // at once.
            List<Call> toCancel;
            String detail;
            synchronized (this) {
                if (finished) {
                    return;
                }
                finished = true;
                // The call list is copied and cleared under the lock, then cancelled outside it.
                // Cancelled calls report CANCELED and their results are ignored.
                toCancel = new ArrayList<>(calls);
                calls.clear();
                detail = statusTag;
            }
            // Clears the deadline, sticky timeout, retry and delayed DoH tasks.
            handler.removeCallbacksAndMessages(null);
            for (Call call : toCancel) {
                call.cancel();
            }

            // 运行中换入口另行收口。
            if (swapFrom != null) {
                swapResult(apiHost, fresh, via);
                return;
            }
            // The flag is cleared before the callback is posted, so a trySwap issued from that
            // callback is not refused on its account.
            synchronized (ApiHostResolver.class) {
                coldStartActive = false;
            }

            String finalHost = HostNormalizer.normalize(apiHost);
            // Cookies are copied before the host switches, so the first request to the new host
            // already carries the login.
            copyCookies(prevHost, finalHost);
            AppApiConfig.setApiHost(finalHost);
            // Fallback and deadline results are not saved as sticky, so the next cold start does
            // not favour a host that never answered.
            boolean viaLive = !"fallback".equals(via) && !"deadline".equals(via);
            if (viaLive) {
                BootstrapStore.saveSticky(finalHost, fresh);
            }

            String summary = "引导完成 via=" + via + " api=" + finalHost + " 用时 " + elapsedMs() + "ms";
            // 沿用上次入口的结果不告警、不上报。
            boolean livingResult = via.startsWith("sticky");
            // 没有上次入口且正常选出入口时也不上报。
            boolean firstRun = viaLive && stickyHost == null && "none".equals(detail);
            if (livingResult || firstRun) {
                Log.i(TAG, summary);
            } else {
                String logs;
                synchronized (this) {
                    logs = log.toString();
                }
                Log.w(TAG, summary + "\n" + logs);
                // For example, via "txt@server@h" gives base "txt", and "seed@h" gives "seed"; any
                // txt-prefixed base is reported simply as "txt".
                String base = via.contains("@") ? via.substring(0, via.indexOf('@')) : via;
                LogReporter.report("bootstrap",
                        "上次入口 " + detail + " → " + (base.startsWith("txt") ? "txt" : base), summary + "\n" + logs);
            }

            if (callback != null) {
                // Posted to the main thread, as the class contract states.
                handler.post(() -> deliver(finalHost, resolved));
            }
        }

        private void deliver(@NonNull String apiHost, boolean resolved) {
            callback.onResolved(apiHost, resolved);
        }

        // ---------------------------------------------------------------------------------------
        // 运行中换入口收口（trySwap 触发）
        // ---------------------------------------------------------------------------------------
        //
        // 是否采用跑出的结果，看 API 根此刻是否仍是挂掉的那个：是则切换；否则说明已被别处改掉，以那边为准。
        private void swapResult(String apiHost, boolean fresh, String via) {
            // As in finish, fallback and deadline results count as failures.
            boolean viaLive = !"fallback".equals(via) && !"deadline".equals(via);
            String finalHost = HostNormalizer.normalize(apiHost);
            String currentBase = HostNormalizer.normalize(AppApiConfig.getApiHost());
            String logs;
            synchronized (this) {
                logs = log.toString();
            }
            String reason = swapReason != null ? swapReason : "";
            String summary;
            String adopted = finalHost;
            // A result is used only if it came from a live probe and is not the dead host. Then,
            // if the API root still equals the dead host, the app switches.
            if (viaLive && !sameHost(finalHost, swapFrom)) {
                if (sameHost(currentBase, swapFrom)) {
                    // 采用：复制 cookie 到新地址，保住登录态。
                    copyCookies(swapFrom, finalHost);
                    AppApiConfig.setApiHost(finalHost);
                    // Saving it as sticky makes the next cold start try this host first.
                    BootstrapStore.saveSticky(finalHost, fresh);
                    summary = "运行中换入口 via=" + via + " " + swapFrom + " → " + finalHost
                            + "（" + reason + "，用时 " + elapsedMs() + "ms）";
                    Log.w(TAG, summary + "\n" + logs);
                    LogReporter.report("bootstrap",
                            "运行中换入口 " + hostWithPort(swapFrom) + " → " + hostWithPort(finalHost) + " " + reason,
                            summary + "\n" + logs);
                } else {
                    // 不采用：API 根已被别处改掉，以那边为准。
                    summary = "运行中换入口：跑马期间 API 根已被改成 " + currentBase + "，以那边为准（跑出的 "
                            + finalHost + " 不用）";
                    Log.w(TAG, summary + "\n" + logs);
                    // A null result tells notifySwapDone that the swap failed, so the backoff
                    // doubles even though another component changed the host.
                    adopted = null;
                }
            } else {
                // 各路都不通（或跑出的仍是挂掉的那个）：保持原入口。
                summary = "运行中换入口：各路都不通，保持 " + swapFrom
                        + "（" + reason + "，用时 " + elapsedMs() + "ms）";
                Log.w(TAG, summary + "\n" + logs);
                LogReporter.report("bootstrap",
                        "运行中换入口失败 " + hostWithPort(swapFrom) + " " + reason,
                        summary + "\n" + logs);
                adopted = null;
            }
            if (doneCallback != null) {
                String outAdopted = adopted;
                // Posted to the main thread. doneCallback is the wrapper from trySwap, so
                // notifySwapDone runs before the caller's callback.
                handler.post(() -> deliverSwap(outAdopted, summary));
            }
        }

        private void deliverSwap(@Nullable String apiHost, @NonNull String reason) {
            doneCallback.onDone(apiHost, reason);
        }

        private void enqueueProbe(OkHttpClient client, Request request, BootstrapCallback cb) {
            Call call = client.newCall(request);
            // A refused call gets no callback at all; the counters do not matter then because the
            // run has already finished.
            if (!track(call)) {
                return;
            }
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException error) {
                    if (isFinished()) {
                        return;
                    }
                    // IO failures report code -1, which fails the sticky probe's code > 0 test.
                    cb.onFailure(BootstrapFail.classify(error), -1, describe(error));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    int code = response.code();
                    String apiHost;
                    // The response is closed even if header extraction throws.
                    try {
                        apiHost = extractApiHost(response);
                    } finally {
                        response.close();
                    }
                    if (isFinished()) {
                        return;
                    }
                    // Success requires a 2xx status and a valid X-Tio-Ah header; anything else is
                    // reported as an HTTP failure with the status code.
                    if (apiHost != null) {
                        cb.onSuccess(apiHost);
                    } else {
                        cb.onFailure(BootstrapFail.HTTP, code, "HTTP " + code + " 没有有效的 X-Tio-Ah");
                    }
                }
            });
        }

        // ---------------------------------------------------------------------------------------
        // 小工具
        // ---------------------------------------------------------------------------------------

        private synchronized boolean track(Call call) {
            // Registering each call lets finish cancel it; once finished, new calls are refused.
            if (finished) {
                return false;
            }
            calls.add(call);
            return true;
        }

        private synchronized boolean isFinished() {
            // Reading under the lock lets OkHttp callback threads see the flag that finish set.
            return finished;
        }

        private long elapsedMs() {
            // Measured from construction, so the logged offsets and summaries include the time
            // before start().
            return SystemClock.elapsedRealtime() - startedAt;
        }

        private void log(String line) {
            String text = "[+" + elapsedMs() + "ms] " + line;
            Log.i(TAG, text);
            synchronized (this) {
                // Lines stop being added once the buffer passes 6000 characters; the check runs
                // before the append, so the last line can push it slightly over.
                if (log.length() < 6000) {
                    log.append(text).append('\n');
                }
            }
        }
    }

    /** 一个候选结果：主机、探测耗时、是否来自非 seed 主机、出处。 */
    private static final class Candidate {
        final String host;
        final long latencyMs;
        /**
         * True when the probed host was not a seed. finish passes it to saveSticky.
         */
        final boolean fresh;
        /**
         * Has the form "field@host" and is used as the via value in finish.
         */
        final String source;

        Candidate(String host, long latencyMs, boolean fresh, String source) {
            this.host = host;
            this.latencyMs = latencyMs;
            this.fresh = fresh;
            this.source = source;
        }
    }

    /** 一次探测的结果回调。 */
    private interface BootstrapCallback {
        /**
         * The host passed in has already been normalized and validated by extractApiHost.
         */
        void onSuccess(@NonNull String apiHost);

        /**
         * httpCode is -1 for IO failures; otherwise it is the status of a response that lacked a
         * valid X-Tio-Ah.
         */
        void onFailure(@NonNull BootstrapFail fail, int httpCode, @NonNull String summary);
    }
}
