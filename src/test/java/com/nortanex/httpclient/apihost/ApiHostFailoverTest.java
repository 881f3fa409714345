package com.nortanex.httpclient.apihost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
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
        ApiHostFailover.probeCurrentHost("test");
        Loop.until("probe", () -> b.paths().contains(PROBE), 5000);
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
        Loop.until("swap reported", () -> a.reports().stream().anyMatch(r -> "bootstrap".equals(r.get("tag"))), 5000);
        Loop.settle(300);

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
        Loop.until("swap reported", () -> c.reports().stream().anyMatch(r -> "bootstrap".equals(r.get("tag"))), 5000);

        // A request that stalls 10 s probes the host (the report's answer is in first).
        Loop.settle(300);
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
