/*
 * Tests TunnelWebProxy from start to end. The API server lists tunnel lines, a local tunnel server
 * relays traffic, and a MockWebServer serves pages. WebHost.fetch loads those pages through
 * whatever proxy override the proxy sets for the WebView. The tests cover picking the live line,
 * falling back to saved lines when the API fails, failing closed with 503 and sending an error
 * report when every line is dead, and rebuilding after a long time in the background.
 */
package tunnel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import standin.ApiServerStandIn;
import standin.TunnelServerStandIn;
import testsupport.App;
import testsupport.Loop;
import testsupport.WebHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHost.Feature.class, WebHost.Controller.class}, instrumentedPackages = "androidx.webkit")
public class TunnelWebProxyTest {

    // The tunnel server accepts only this token, and every line carries it, so only a line's URL
    // decides whether it is live or dead.
    static final String TOKEN = "tunnel-token-0123456789abcdef";

    private ApiServerStandIn api;
    private TunnelServerStandIn tunnel;
    private final MockWebServer page = new MockWebServer();
    // The proxy is one shared instance, so setUp clears its line cache and tearDown releases this
    // test as a client.
    private final TunnelWebProxy proxy = TunnelWebProxy.getInstance();
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        api = new ApiServerStandIn().start();
        App.awaitStartup();
        AppApiConfig.setApiHost(api.base());
        tunnel = new TunnelServerStandIn(TOKEN);
        page.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return new MockResponse().setBody("hello from " + request.getPath());
            }
        });
        page.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // The instance would otherwise still hold the lines fetched in an earlier test.
        proxy.clearLinesCache();
    }

    @After
    public void tearDown() throws IOException {
        proxy.releaseClient(this);
        api.close();
        tunnel.close();
        page.shutdown();
    }

    // A line in the shape the API returns it: name, tunnelUrl, token and weight.
    static Map<String, Object> line(String name, String url, int weight) {
        Map<String, Object> line = new HashMap<>();
        line.put("name", name);
        line.put("tunnelUrl", url);
        line.put("token", TOKEN);
        line.put("weight", weight);
        return line;
    }

    // The port is free when bound and then closed again, so a connection to this URL is expected
    // to find nothing listening.
    static String deadTunnel() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "ws://127.0.0.1:" + socket.getLocalPort() + "/tunnel";
        }
    }

    private TunnelWebProxy.ProxyCallback callback() {
        return new TunnelWebProxy.ProxyCallback() {
            @Override
            public void onProxyReady(String tunnelName) {
                results.add("ready:" + tunnelName);
            }

            @Override
            public void onProxyFailed(String error) {
                results.add("failed:" + error);
            }
        };
    }

    @Test
    public void startsOnTheLiveLineCarriesPagesAndReleases() throws Exception {
        // The dead line has the higher weight (9 against 1), yet the result must be "ready:live",
        // so the proxy has to move past the line that fails.
        api.setTunnelLines(Arrays.asList(line("dead", deadTunnel(), 9), line("live", tunnel.url(), 1)));
        proxy.startProxy(this, true, callback());
        Loop.until("ready", () -> !results.isEmpty(), 15_000);
        assertEquals("ready:live", results.get(0));
        assertTrue(proxy.isProxyReady());

        try (Response response = WebHost.fetch(page.url("/a").toString())) {
            assertEquals("hello from /a", response.body().string());
        }
        // A relay count of 1 shows the page came through the tunnel and was not loaded directly.
        assertEquals(1, tunnel.relayCount());

        proxy.releaseClient(this);
        // Releasing the last client clears the WebView's proxy override.
        assertNull(WebHost.proxyUrl());

        // With the API down, the lines saved from the last fetch still find the tunnel.
        proxy.clearLinesCache();
        // A 500 makes the line fetch fail.
        api.failWith(500);
        results.clear();
        proxy.startProxy(this, true, callback());
        Loop.until("ready from saved lines", () -> !results.isEmpty(), 15_000);
        assertEquals("ready:live", results.get(0));
    }

    @Test
    public void allLinesDeadFailsAfterTwoRoundsAndTheProxyFailsClosed() throws Exception {
        api.setTunnelLines(Arrays.asList(line("a", deadTunnel(), 1), line("b", deadTunnel(), 1)));
        proxy.startProxy(this, true, callback());
        Loop.until("failed", () -> !results.isEmpty(), 15_000);
        // Only the message's start is checked; the full result is passed as the assertion text so
        // that any other outcome shows up.
        assertTrue(results.get(0), results.get(0).startsWith("failed:隧道线路全部不可用（两轮）"));
        try (Response response = WebHost.fetch(page.url("/b").toString())) {
            // With no tunnel, the page is refused with 503 instead of being loaded directly;
            // AppSettings.allowDirect is off unless michat.allow.direct is set.
            assertEquals(503, response.code());
        }
        // The error report reaches the API on another thread, so this polls for a report tagged
        // "tunnel".
        Loop.until("error report", () -> api.reports().stream().anyMatch(r -> "tunnel".equals(r.get("tag"))), 5000);
    }

    @Test
    public void aLongBackgroundRebuildsTheTunnelAndADeadLineIsFound() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        api.setTunnelLines(Collections.singletonList(line("live", tunnel.url(), 1)));
        List<String> changes = Collections.synchronizedList(new ArrayList<>());
        // This client object also implements ProxyStateListener, so the proxy tells it of each
        // change in readiness as "ready:name".
        Object page = (TunnelWebProxy.ProxyStateListener) (ready, name) -> changes.add(ready + ":" + name);
        proxy.startProxy(page, true, callback());
        Loop.until("ready", () -> !results.isEmpty(), 15_000);

        activity.pause().stop();
        // Six minutes on the main looper's clock stand in for a long background stay; any timers
        // that fall due run.
        Loop.advance(6 * 60_000L);
        activity.start().resume();
        // On resume the tunnel is rebuilt, and the listener is told it is ready on "live" again.
        Loop.until("rebuilt", () -> !changes.isEmpty(), 10_000);
        assertEquals("true:live", changes.get(0));

        // Closing the tunnel server makes the only line dead, and verifyTunnel is expected to run
        // its callback once it finds that.
        tunnel.close();
        boolean[] dead = {false};
        proxy.verifyTunnel(() -> dead[0] = true);
        Loop.until("dead line found", () -> dead[0], 10_000);
        // The release uses the same object that started the proxy, because clients are told apart
        // by that object.
        proxy.releaseClient(page);
        activity.pause().stop().destroy();
    }
}
