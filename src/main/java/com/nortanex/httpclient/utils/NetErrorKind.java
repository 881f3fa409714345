/*
 * Classifies download errors into short kinds and rate-limits failure reports sent through
 * LogReporter. classify walks the cause chain and returns the first kind any link reveals.
 * reportFailure prefers an explicit HTTP status. It builds a multi-line detail with the time since
 * markSuccess last ran and the relay status for the URL, and it logs every failure. It sends a
 * report only when the same source and kind have not been reported in the last 600000 ms. The
 * throttle map is guarded by its own lock, and lastSuccessAt is volatile so any thread may mark a
 * success.
 */
package com.nortanex.httpclient.utils;

import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * The image-failure reporter: names what went wrong with a download and reports final image
 * failures, at most once per source and kind every 10 minutes, with the time since the last image
 * that did load.
 */
public final class NetErrorKind {

    /**
     * Finds a three-digit status after phrases such as "HTTP 404", "HTTP code: 503" or "status
     * code 500", case-insensitively.
     */
    private static final Pattern httpCode = Pattern.compile("(?:HTTP(?: code| status)?|status code):? (\\d{3})", Pattern.CASE_INSENSITIVE);
    private static final Map<String, Long> lastReportTimes = new HashMap<>();
    private static volatile long lastSuccessAt = -1;

    private NetErrorKind() {
    }

    /**
     * "dns", "timeout", "connect", "reset", "tls", "canceled", "http_&lt;code&gt;", "unknown" (no
     * error) or "other", from the error or the first cause that tells.
     */
    public static String classify(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        // The walk stops when a throwable is its own cause, so a self-referencing cause does not
        // loop.
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String message = t.getMessage() == null ? "" : t.getMessage();
            if (t instanceof UnknownHostException) return "dns";
            if (t instanceof SSLException) return "tls";
            if (t instanceof ConnectException || t instanceof NoRouteToHostException) return "connect";
            // This is checked before the generic "Canceled" test: an interrupted I/O is a timeout
            // unless its message is "Canceled".
            if (t instanceof InterruptedIOException) {
                return "Canceled".equalsIgnoreCase(message) ? "canceled" : "timeout";
            }
            if ("Canceled".equalsIgnoreCase(message)) return "canceled";
            if (t instanceof EOFException) return "reset";
            // "Socket closed" with "cancel" in it gives canceled. Any message containing "connect"
            // gives connect, and "Connection reset" falls in that case too. Others, such as
            // "Broken pipe", give reset.
            if (t instanceof SocketException) {
                String m = message.toLowerCase(Locale.ROOT);
                if (m.contains("closed") && m.contains("cancel")) return "canceled";
                return m.contains("connect") ? "connect" : "reset";
            }
            Matcher matcher = httpCode.matcher(message);
            if (matcher.find()) {
                return "http_" + matcher.group(1);
            }
        }
        return "other";
    }

    public static void markSuccess() {
        lastSuccessAt = SystemClock.elapsedRealtime();
    }

    public static void reportFailure(String source, String url, Throwable error, long costMs, String address) {
        reportFailure(source, url, error, 0, costMs, address);
    }

    /**
     * @param httpCode the status when the server answered, else 0 and the error tells
     */
    public static void reportFailure(String source, String url, Throwable error, int httpCode, long costMs, String address) {
        String kind = httpCode > 0 ? "http_" + httpCode : classify(error);
        long now = SystemClock.elapsedRealtime();
        // Read once so the detail uses a single value; -1 means no image has loaded yet and is
        // shown as "never".
        long success = lastSuccessAt;
        String detail = "url=" + url + "\nkind=" + kind + "\nerror=" + error + "\ncost=" + costMs + "ms"
                + "\naddr=" + address + "\nlastSuccess=" + (success < 0 ? "never" : (now - success) / 1000 + "s ago")
                + "\nrelay=" + MediaRelayManager.describeStatus(url);
        Log.w("ImageNet", source + " " + kind + " " + url);
        String key = source + ":" + kind;
        synchronized (lastReportTimes) {
            Long last = lastReportTimes.get(key);
            // The window is 10 minutes per source:kind key. Two "glide:dns" failures 5 minutes
            // apart are both logged but send only one report.
            if (last != null && now - last < 600_000L) {
                return;
            }
            lastReportTimes.put(key, now);
        }
        LogReporter.report("img-fail", "图片加载失败 " + source + " " + kind, detail);
    }
}
