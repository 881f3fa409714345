/*
 * Drives MediaRelayManager through its static state. loadConfig sets the relay mode, and tearDown
 * clears it with null so later tests start from defaults. The tests check which CDN URLs are
 * mapped to the API host's relay path, how a rescue opens a time-limited prefer-relay window,
 * which errors count as retryable, and how per-mode success, failure and latency counts are posted
 * as an "img-relay" report after 30 minutes of fake time.
 */
package com.nortanex.httpclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.HttpException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;

import standin.ApiServerStandIn;
import testsupport.App;
import testsupport.Loop;
import tunnel.net.AppApiConfig;

@RunWith(RobolectricTestRunner.class)
public class MediaRelayManagerTest {

    private static final String CDN = "https://media-cdn.example";

    @Before
    public void setUp() {
        App.awaitStartup();
    }

    @After
    public void tearDown() {
        MediaRelayManager.loadConfig(null);
    }

    /**
     * Replaces the whole config with the single key "media.relay.mode".
     */
    private static void mode(String mode) {
        MediaRelayManager.loadConfig(Collections.singletonMap("media.relay.mode", mode));
    }

    @Test
    public void mapsWhitelistedImagesToTheRelayOfAnHttpsApiBase() {
        AppApiConfig.setApiHost("https://api.example.test:8443");
        mode("0");
        // Mode 0 maps nothing, even for a URL that mode 1 accepts.
        assertNull(MediaRelayManager.toRelayUrl(CDN + "/lexiang/a.png"));
        mode("1");
        // The path under the CDN is kept below /ossimg on the https API base, port included, while
        // the query and fragment are dropped.
        assertEquals("https://api.example.test:8443/ossimg/lexiang/a/b.png", MediaRelayManager.toRelayUrl(CDN + "/lexiang/a/b.png?x=1#y"));
        // The next three lines show that a path outside /lexiang, a non-image extension or another
        // host each yield null.
        assertNull(MediaRelayManager.toRelayUrl(CDN + "/other/a.png"));
        assertNull(MediaRelayManager.toRelayUrl(CDN + "/lexiang/a.exe"));
        assertNull(MediaRelayManager.toRelayUrl("https://elsewhere.example/lexiang/a.png"));
        // An unrecognised mode value maps nothing.
        mode("7");
        assertNull(MediaRelayManager.toRelayUrl(CDN + "/lexiang/a.png"));
        mode("2");
        // Even in mode 2, an http API base yields no relay URL.
        AppApiConfig.setApiHost("http://api.example.test");
        assertNull(MediaRelayManager.toRelayUrl(CDN + "/lexiang/a.png"));
    }

    @Test
    public void aRescueOpensThePreferRelayWindowAndRelayFailuresCloseIt() {
        mode("1");
        assertFalse(MediaRelayManager.isPreferRelay());
        // A success of kind 2 (counted as "rescue" in the report below) with key "k" opens the
        // prefer-relay window.
        MediaRelayManager.recordSuccess(2, "k", 1200);
        assertTrue(MediaRelayManager.isPreferRelay());
        assertEquals("mode=1,rescue-ok,prefer", MediaRelayManager.describeStatus("k"));
        // 180,001 ms is one millisecond past the window, which then reads as closed.
        Loop.advance(180_001);
        assertFalse(MediaRelayManager.isPreferRelay());
        MediaRelayManager.recordSuccess(2, "k", 10);
        // After a fresh rescue, a kind-3 failure with a timeout leaves the window closed.
        MediaRelayManager.recordFailure(3, "k", new SocketTimeoutException(), 0);
        assertFalse(MediaRelayManager.isPreferRelay());
        mode("2");
        // Mode 2 prefers the relay with no rescue needed.
        assertTrue(MediaRelayManager.isPreferRelay());
    }

    @Test
    public void onlyNetworkErrorsAnd5xxAreRetried() {
        // With no exception, the status code decides: 503 is retried and 404 is not.
        assertTrue(MediaRelayManager.isRetryable(null, 503));
        assertFalse(MediaRelayManager.isRetryable(null, 404));
        assertTrue(MediaRelayManager.isRetryable(new UnknownHostException("media-cdn.example"), 0));
        // A bare IOException is judged by the status code in its message, 502 here.
        assertTrue(MediaRelayManager.isRetryable(new IOException("Unexpected HTTP code 502"), 0));
        assertFalse(MediaRelayManager.isRetryable(new IOException("Unexpected HTTP code 404"), 0));
        assertFalse(MediaRelayManager.isRetryable(new IllegalStateException("bad"), 0));
        // Glide's own failure: "Service Unavailable, status code: 503".
        HttpException unavailable = new HttpException("Service Unavailable", 503);
        // Glide's HttpException carries its status code, which classifies as "http_503" and is
        // retried.
        assertEquals("http_503", NetErrorKind.classify(unavailable));
        assertTrue(MediaRelayManager.isRetryable(unavailable, 0));
        assertFalse(MediaRelayManager.isRetryable(new HttpException("Not Found", 404), 0));
    }

    @Test
    public void countsEachModeAndReportsEvery30Minutes() throws Exception {
        try (ApiServerStandIn api = new ApiServerStandIn().start()) {
            AppApiConfig.setApiHost(api.base());
            mode("1");
            // Drain what earlier loads counted.
            Loop.advance(31 * 60_000L);
            MediaRelayManager.recordSuccess(0, null, 1);
            Loop.until("drained", () -> !api.reports().isEmpty(), 5000);
            api.reports().clear();

            // Kind 1 is counted as "directFirst" and kind 2 as "rescue", and an
            // UnknownHostException is filed as "dns".
            MediaRelayManager.recordSuccess(1, "a", 500);
            MediaRelayManager.recordFailure(1, "b", new UnknownHostException(), 0);
            MediaRelayManager.recordSuccess(2, "b", 4000);
            Loop.advance(10 * 60_000L);
            MediaRelayManager.recordFailure(2, "c", null, 404);
            // Only 10 minutes have passed, so no report has been sent yet.
            assertTrue(api.reports().isEmpty());
            Loop.advance(20 * 60_000L);
            // At 30 minutes this record triggers the report. directFirst then holds ok 2 (500 ms
            // and 9000 ms), fail 1 and ge8s 1 (9000 ms), and rescue holds lt8s 1 (4000 ms) plus
            // one http_404 failure.
            MediaRelayManager.recordSuccess(1, "d", 9000);
            Loop.until("report", () -> !api.reports().isEmpty(), 5000);
            Map<String, String> report = api.reports().get(0);
            assertEquals("img-relay", report.get("tag"));
            JSONObject detail = new JSONObject(report.get("detail"));
            assertEquals(2, detail.getJSONObject("directFirst").getInt("ok"));
            assertEquals(1, detail.getJSONObject("directFirst").getInt("fail"));
            assertEquals(1, detail.getJSONObject("directFirst").getInt("ge8s"));
            assertEquals(1, detail.getJSONObject("rescue").getInt("lt8s"));
            assertEquals(1, detail.getJSONObject("failBy").getInt("directFirst:dns"));
            assertEquals(1, detail.getJSONObject("failBy").getInt("rescue:http_404"));
        }
    }
}
