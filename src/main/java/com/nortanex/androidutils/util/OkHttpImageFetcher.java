/*
 * Fetches images for the Fresco pipeline over OkHttp, optionally through a relay URL from
 * MediaRelayManager, with at most one fallback attempt. fetch picks the starting URL and mode,
 * then enqueueRequest issues the call and on failure may call itself once more with the fallback
 * URL. Every attempt shares one call reference and one cancellation flag, so a cancel reaches
 * whichever call is current. Both clients record the address each call connects to in a static map
 * that RequestTimingListener reads when it logs failures.
 */
package com.nortanex.androidutils.util;

import android.os.Looper;
import android.os.SystemClock;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.nortanex.httpclient.utils.MediaRelayManager;
import com.nortanex.httpclient.utils.NetErrorKind;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpImageFetcher extends BaseNetworkFetcher<FetchState> {
    /**
     * Maps request URL to host address. The map is access-ordered and holds at most 64 entries, so
     * a put that makes 65 drops the least recently used one. Reads also reorder it, so every use
     * is synchronized.
     */
    private static final Map<String, String> resolvedAddresses = new LinkedHashMap<String, String>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 64;
        }
    };
    private final OkHttpClient client;
    private final OkHttpClient quickClient;
    private final Executor executor;

    /**
     * Returns null when the exact URL string was never recorded or has been evicted.
     */
    public static String getResolvedAddress(String url) {
        synchronized (resolvedAddresses) {
            return resolvedAddresses.get(url);
        }
    }

    private static void recordResolvedAddress(Call call, InetSocketAddress address) {
        if (address == null || address.getAddress() == null) return;
        synchronized (resolvedAddresses) {
            resolvedAddresses.put(call.request().url().toString(), address.getAddress().getHostAddress());
        }
    }

    public OkHttpImageFetcher() {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(8);
        client = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .eventListener(new EventListener() {
                    @Override public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
                        recordResolvedAddress(call, address);
                    }

                    // connectStart fires only when a new connection is opened; connectionAcquired
                    // also covers pooled connections, so a call records an address either way.
                    @Override public void connectionAcquired(Call call, Connection connection) {
                        recordResolvedAddress(call, connection.route().socketAddress());
                    }
                })
                .build();
        // Derived from client, so it shares the dispatcher, pool and listener and differs only in
        // timeouts; it is used only for mode 1.
        quickClient = client.newBuilder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .build();
        // Runs call.cancel only when cancellation is requested on the main thread.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext producerContext) {
        return new FetchState(consumer, producerContext);
    }

    @Override public void fetch(FetchState fetchState, NetworkFetcher.Callback callback) {
        final String url = fetchState.getUri().toString();
        final String relayUrl = MediaRelayManager.toRelayUrl(url);
        final AtomicReference<Call> callRef = new AtomicReference<>();
        final AtomicBoolean cancelled = new AtomicBoolean();
        // The flag is set before callRef is read, so an attempt that is not yet published still
        // sees the cancel when it checks the flag.
        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override public void onCancellationRequested() {
                cancelled.set(true);
                Call call = callRef.get();
                if (call == null) return;
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    call.cancel();
                } else {
                    executor.execute(call::cancel);
                }
            }
        });

        // Modes are 0 for direct with no fallback, 1 for direct with the relay as fallback, and 3
        // for relay first with direct as fallback; fallbacks run as 2 or 4. originalUrl is always
        // the key for recordSuccess and recordFailure.
        if (relayUrl == null) {
            enqueueRequest(url, url, 0, null, callRef, cancelled, callback);
        } else {
            if (MediaRelayManager.isPreferRelay()) {
                enqueueRequest(url, relayUrl, 3, url, callRef, cancelled, callback);
            } else {
                enqueueRequest(url, url, 1, relayUrl, callRef, cancelled, callback);
            }
        }
    }

    private void enqueueRequest(String originalUrl, String url, int mode, String fallbackUrl, AtomicReference<Call> callRef, AtomicBoolean cancelled, NetworkFetcher.Callback callback) {
        Request request;
        // A URL that OkHttp cannot parse fails at once, with no fallback.
        try {
            request = new Request.Builder()
                    .cacheControl(new CacheControl.Builder().noStore().build())
                    .url(url)
                    .get()
                    .build();
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }

        OkHttpClient c = mode == 1 ? quickClient : client;
        Call call = c.newCall(request);
        // The call is published before the flag is checked, so a cancel arriving in between is
        // caught by one side or the other.
        callRef.set(call);
        if (cancelled.get()) {
            callback.onCancellation();
            return;
        }

        long start = SystemClock.elapsedRealtime();
        call.enqueue(new okhttp3.Callback() {
            // Set just before data reaches the pipeline; after that, failures skip recording and
            // fallback.
            private boolean responded;

            @Override public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    if (!response.isSuccessful() || body == null) {
                        handleFailure(call, new IOException("Unexpected HTTP code " + response.code()), response.code());
                        return;
                    }

                    long length = body.contentLength();
                    // With a fallback available, bodies up to 8 MiB, and bodies of unknown length
                    // (-1), are read fully before responded is set, so a read error can still
                    // trigger the fallback. For example, a 2 MiB image in mode 1 is buffered,
                    // while a 9 MiB one is streamed.
                    if (fallbackUrl != null && length <= 8 * 1024 * 1024) {
                        byte[] bytes = body.bytes();
                        MediaRelayManager.recordSuccess(mode, originalUrl, SystemClock.elapsedRealtime() - start);
                        NetErrorKind.markSuccess();
                        responded = true;
                        callback.onResponse(new ByteArrayInputStream(bytes), bytes.length);
                    } else {
                        MediaRelayManager.recordSuccess(mode, originalUrl, SystemClock.elapsedRealtime() - start);
                        NetErrorKind.markSuccess();
                        if (length < 0) length = 0;
                        responded = true;
                        callback.onResponse(body.byteStream(), (int) length);
                    }
                } catch (Exception e) {
                    handleFailure(call, e, 0);
                } finally {
                    // Closing here also closes the streamed body, so the consumer must finish
                    // reading inside callback.onResponse.
                    if (body != null) body.close();
                }
            }

            @Override public void onFailure(Call call, IOException e) {
                handleFailure(call, e, 0);
            }

            private void handleFailure(Call call, Exception e, int status) {
                // Cancellation outranks every other outcome, including errors caused by the cancel
                // itself.
                if (call.isCanceled() || cancelled.get()) {
                    callback.onCancellation();
                    return;
                }
                if (responded) {
                    callback.onFailure(e);
                    return;
                }
                MediaRelayManager.recordFailure(mode, originalUrl, e, status);
                // Mode 3 always falls back to direct (4). Mode 1 falls back to the relay (2) only
                // when isRetryable agrees. Fallback calls pass a null fallbackUrl, so this happens
                // at most once.
                if (fallbackUrl != null && (mode == 3 || MediaRelayManager.isRetryable(e, status))) {
                    int nextMode = mode == 3 ? 4 : 2;
                    enqueueRequest(originalUrl, fallbackUrl, nextMode, null, callRef, cancelled, callback);
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }
}
