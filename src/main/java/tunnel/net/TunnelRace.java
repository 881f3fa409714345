/*
 * Picks a working tunnel line by probing candidates in parallel over WebSocket and reporting the
 * first one that opens. raceTunnels filters and ranks lines with selectLines, starts one probe per
 * line on its own pool, and a last waiter task reports failure once every probe has finished
 * without a winner. It then tears down both the HTTP client and the pool. isTunnelReachable runs
 * the same probe synchronously for one URL and token. Callbacks run on pool threads, not on the
 * caller's thread.
 */
package tunnel.net;

import android.net.Uri;

import com.nortanex.httpclient.model.response.TunnelLineResp;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * @Description: 隧道并行竞速选线器
 */
public final class TunnelRace {
    /**
     * Receives the outcome of raceTunnels: exactly one of the two methods is called, unless the
     * callback itself is null.
     */
    public interface RaceCallback {
        void onSuccess(TunnelLineResp line);

        void onFailure(String error);
    }

    /**
     * timeoutMs is used both as the client's connect and read timeout and as each probe's wait for
     * the open event.
     */
    public static void raceTunnels(List<TunnelLineResp> lines, int timeoutMs, RaceCallback callback) {
        if (callback == null) {
            return;
        }
        List<TunnelLineResp> valid = selectLines(lines);
        if (valid.isEmpty()) {
            callback.onFailure("no valid tunnel lines");
            return;
        }
        // One thread per probe plus one for the waiter, so the waiter never takes a thread a probe
        // needs.
        ExecutorService executor = Executors.newFixedThreadPool(valid.size() + 1);
        // Set once by the first probe to open; it gates both the single onSuccess and the later
        // onFailure.
        AtomicBoolean decided = new AtomicBoolean(false);
        CountDownLatch done = new CountDownLatch(valid.size());
        AtomicReference<String> lastError = new AtomicReference<>("all tunnels unreachable");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        for (TunnelLineResp line : valid) {
            executor.execute(() -> {
                try {
                    // Skips probing once another line has already won; the latch is still counted
                    // down in finally.
                    if (!decided.get()) {
                        probe(client, line, timeoutMs);
                        // compareAndSet makes sure only one line wins even when several probes
                        // open at nearly the same time.
                        if (decided.compareAndSet(false, true)) {
                            callback.onSuccess(line);
                        }
                    }
                } catch (Exception e) {
                    // Keeps the most recent non-empty failure message, which is what onFailure
                    // reports if nothing wins.
                    if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                        lastError.set(e.getMessage());
                    }
                } finally {
                    done.countDown();
                }
            });
        }
        executor.execute(() -> {
            try {
                // Waits until every probe has finished, whether it succeeded, failed, timed out or
                // was skipped.
                done.await();
                if (!decided.get()) {
                    callback.onFailure(lastError.get());
                }
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                if (!decided.get()) {
                    callback.onFailure("race interrupted");
                }
            } finally {
                // Cleanup runs on the waiter, after all probes finish, so no probe loses its
                // client mid-connection.
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
                executor.shutdownNow();
            }
        });
    }

    /** 过滤无效线路，按权重降序取前 5 条 */
    private static List<TunnelLineResp> selectLines(List<TunnelLineResp> lines) {
        if (lines == null || lines.isEmpty()) {
            return Collections.emptyList();
        }
        List<TunnelLineResp> valid = new ArrayList<>();
        for (TunnelLineResp line : lines) {
            if (line == null) {
                continue;
            }
            String url = line.tunnelUrl == null ? "" : line.tunnelUrl.trim();
            String tunnelToken = line.token == null ? "" : line.token.trim();
            if ((!url.startsWith("wss://") && !url.startsWith("ws://")) || tunnelToken.length() < 24) {
                continue;
            }
            valid.add(line);
        }
        // The sort is stable, so lines with equal weight keep their input order; weights
        // 9,3,7,7,1,5 with two sevens give 9,7,7,5,3.
        Collections.sort(valid, new Comparator<TunnelLineResp>() {
            @Override
            public int compare(TunnelLineResp left, TunnelLineResp right) {
                return Integer.compare(right.weight, left.weight);
            }
        });
        if (valid.size() > 5) {
            // Copies the sublist so the result does not stay tied to the larger sorted list.
            return new ArrayList<>(valid.subList(0, 5));
        }
        return valid;
    }

    /**
     * Blocks the calling thread for up to about 4 seconds. Unlike the race, it does not check the
     * URL scheme or token length, and any probe error simply yields false.
     */
    public static boolean isTunnelReachable(String tunnelUrl, String token) {
        if (tunnelUrl == null || token == null) {
            return false;
        }
        TunnelLineResp line = new TunnelLineResp();
        line.tunnelUrl = tunnelUrl.trim();
        line.token = token.trim();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(4000, TimeUnit.MILLISECONDS)
                .readTimeout(4000, TimeUnit.MILLISECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        try {
            probe(client, line, 4000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

    /**
     * Rebuilds the tunnel URL with its query replaced by fixed host and port 443 parameters. It
     * sends the token as a Bearer header and waits for the socket to open or fail, returning
     * normally only if it opened.
     */
    private static void probe(OkHttpClient client, TunnelLineResp line, int timeoutMs) throws Exception {
        Uri wsUri = Uri.parse(line.tunnelUrl).buildUpon()
                .clearQuery()
                .appendQueryParameter("host", "www.google.com")
                .appendQueryParameter("port", "443")
                .build();
        CountDownLatch opened = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean(false);
        AtomicReference<String> error = new AtomicReference<>("probe failed");
        WebSocket socket = client.newWebSocket(new Request.Builder()
                .url(wsUri.toString())
                .header("Authorization", "Bearer " + line.token.trim())
                .header("User-Agent", "SellerBrowser-Race/0.1 Android")
                .build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // ok is set before the latch is released, so the waiting thread sees it as true.
                ok.set(true);
                opened.countDown();
                // Only reaching the open state matters, so the socket is cancelled right away.
                webSocket.cancel();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (t != null && t.getMessage() != null) {
                    error.set(t.getMessage());
                }
                opened.countDown();
            }
        });
        if (!opened.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            // Cancels the pending connection on timeout so it does not keep running after the
            // probe gives up.
            socket.cancel();
            throw new Exception("tunnel probe timeout");
        }
        if (!ok.get()) {
            throw new Exception(error.get());
        }
    }
}
