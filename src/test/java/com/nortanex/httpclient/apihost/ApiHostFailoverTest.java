package com.nortanex.httpclient.apihost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.ApiServerStandIn;
import testsupport.App;
import testsupport.Loop;
import tunnel.net.AppApiConfig;
import tunnel.net.AppHttpHolder;

@RunWith(RobolectricTestRunner.class)
public class ApiHostFailoverTest {

    private static final String PATH = "/mytio/user/curr.tio_x";
    private static final String PROBE = "/mytio/config/apihost.tio_x";

    private final List<ApiServerStandIn> servers = new ArrayList<>();
    private final List<String> switches = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() throws IOException {
        System.clearProperty("michat.api.host");
        ApiHostFailover.setListener(null);
        for (ApiServerStandIn server : servers) {
            server.close();
        }
    }

    private ApiServerStandIn server() throws IOException {
        ApiServerStandIn server = new ApiServerStandIn().start();
        servers.add(server);
        return server;
    }

    private static int get(String url) {
        OkHttpClient client = AppHttpHolder.getInstance().getHttpClient().getOkHttpClient();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code();
        } catch (IOException e) {
            return -1;
        }
    }

    /** When the failover last recorded a success on its host (elapsedRealtime), read under its lock. */
    private static long lastSuccessTime() {
        try {
            Field lock = ApiHostFailover.class.getDeclaredField("lock");
            Field time = ApiHostFailover.class.getDeclaredField("lastSuccessTime");
            lock.setAccessible(true);
            time.setAccessible(true);
            synchronized (lock.get(null)) {
                return time.getLong(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the host has the swap's report and the app has taken in its answer: the answer
     * passes the failover interceptor, which records a success on the host, before the call ends.
     */
    private static void awaitSwapReported(ApiServerStandIn host) {
        OkHttpClient client = AppHttpHolder.getInstance().getHttpClient().getOkHttpClient();
        Loop.until("swap reported", () -> host.reports().stream().anyMatch(r -> "bootstrap".equals(r.get("tag")))
                && client.dispatcher().runningCallsCount() == 0, 5000);
    }

    private void awaitSwitch(int count) {
        Loop.until("switch " + count + " " + switches, () -> switches.size() >= count, 10_000);
    }

    @Test
    public void brokenHostsAreProbedAndSwappedAndTheirRequestsRewritten() throws Exception {
        App.awaitStartup();
        ApiServerStandIn a = server();
        ApiServerStandIn b = server();
        ApiServerStandIn c = server();
        ApiHostFailover.setListener((from, to, reason) -> switches.add(from + ">" + to));

        // Two connect failures in 20 s swap at once (the probe waits out its 30 s).
        System.setProperty("michat.api.host", a.base());
        AppApiConfig.setApiHost(b.base());
        assertEquals(200, get(b.base() + PATH));
        ApiHostFailover.probeCurrentHost("test");
        Loop.advance(16_000);
        long probedAt = SystemClock.elapsedRealtime();
        ApiHostFailover.probeCurrentHost("test");
        // Wait for the probe's success to be recorded, not only for the probe to arrive: recorded
        // after the failures below start, it would drop them as failures after a success.
        Loop.until("probe's success", () -> b.paths().contains(PROBE) && lastSuccessTime() >= probedAt, 5000);
        b.close();
        AppHttpHolder.getInstance().getHttpClient().getOkHttpClient().connectionPool().evictAll();
        Loop.advance(1000);
        assertEquals(-1, get(b.base() + PATH));
        Loop.settle(100);
        assertTrue(switches.isEmpty());
        assertEquals(-1, get(b.base() + PATH));
        awaitSwitch(1);
        assertEquals(b.base() + ">" + a.base(), switches.get(0));
        assertEquals(a.base(), AppApiConfig.getApiHost());
        awaitSwapReported(a);

        // A gateway 503 probes the host; the probe's 503 swaps it.
        Loop.advance(61_000);
        System.setProperty("michat.api.host", c.base());
        a.failWith(503);
        assertEquals(503, get(a.base() + PATH));
        awaitSwitch(2);
        assertEquals(c.base(), AppApiConfig.getApiHost());

        // Requests to replaced hosts go to the current one.
        int before = c.paths().size();
        assertEquals(200, get(b.base() + PATH));
        assertTrue(c.paths().subList(before, c.paths().size()).contains(PATH));
        awaitSwapReported(c);

        // A request that stalls 10 s probes the host (the report's answer is in first).
        Loop.advance(61_000);
        c.stall(1500);
        int probes = Collections.frequency(c.paths(), PROBE);
        Thread stalled = new Thread(() -> get(c.base() + PATH));
        stalled.start();
        Loop.until("request sent", () -> Collections.frequency(c.paths(), PATH) > 1, 5000);
        Loop.advance(10_000);
        Loop.until("stall probe", () -> Collections.frequency(c.paths(), PROBE) > probes, 5000);
        stalled.join();
    }
}
