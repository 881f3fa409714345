/*
 * Times each Fresco image request and reports failed ones to NetErrorKind, along with the address
 * the fetcher recorded for that URL; successful and cancelled requests just drop their start time.
 */
package com.nortanex.androidutils.util;

import android.net.Uri;

import com.facebook.imagepipeline.listener.BaseRequestListener;
import com.facebook.imagepipeline.request.ImageRequest;
import com.nortanex.httpclient.utils.NetErrorKind;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestTimingListener extends BaseRequestListener {
    private final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    @Override public void onRequestStart(ImageRequest request, Object callerContext, String requestId, boolean isPrefetch) {
        // Clearing everything past 500 entries bounds memory if entries are never removed;
        // requests that were in flight then report a cost of -1.
        if (startTimes.size() > 500) startTimes.clear();
        startTimes.put(requestId, System.currentTimeMillis());
    }

    @Override public void onRequestSuccess(ImageRequest request, String requestId, boolean isPrefetch) {
        startTimes.remove(requestId);
    }

    @Override public void onRequestCancellation(String requestId) {
        startTimes.remove(requestId);
    }

    @Override public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable, boolean isPrefetch) {
        try {
            Long start = startTimes.remove(requestId);
            Uri uri = request == null ? null : request.getSourceUri();
            if (uri == null) return;
            String url = uri.toString();
            long cost = start == null ? -1L : System.currentTimeMillis() - start;
            // The lookup uses the source URI string, so it finds an address only if the fetcher
            // recorded that same string.
            NetErrorKind.reportFailure(isPrefetch ? "chat-prefetch" : "chat", url, throwable, cost, OkHttpImageFetcher.getResolvedAddress(url));
        } catch (Throwable ignore) {
            // 网络日志不能影响图片加载主流程。
        }
    }
}
