package com.nortanex.httpclient.apihost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import standin.ApiServerStandIn;
import testsupport.App;
import testsupport.Loop;
import tunnel.net.AppApiConfig;
import tunnel.net.AppHttpHolder;

@RunWith(RobolectricTestRunner.class)
public class ApiHostResolverTest {

    private final List<ApiServerStandIn> servers = new ArrayList<>();

    @After
    public void tearDown() throws IOException {
        System.clearProperty("michat.api.host");
        for (ApiServerStandIn server : servers) {
            server.close();
        }
    }

    private ApiServerStandIn server() throws IOException {
        ApiServerStandIn server = new ApiServerStandIn().start();
        servers.add(server);
        return server;
    }

    @Test
    public void aColdStartPicksTheLiveHostSavesItAsStickyAndCopiesCookies() throws Exception {
        App.awaitStartup();
        ApiServerStandIn live = server();
        String liveBase = live.base().replace("127.0.0.1", "localhost");
        int deadPort;
        // Binding port 0 and closing the socket yields a port on which nothing is listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty("michat.api.host", "http://127.0.0.1:" + deadPort);
        String oldBase = "http://127.0.0.1:" + deadPort;
        AppApiConfig.setApiHost(oldBase);
        HttpUrl oldUrl = HttpUrl.get(oldBase + "/");
        AppHttpHolder.getInstance().getHttpClient().getCookieStore().saveCookie(oldUrl,
                Cookie.parse(oldUrl, "session=abc; Path=/"));
        live.setAdvertisedHost(liveBase);

        // A one-element array lets the callback lambda store the result it receives.
        String[] picked = new String[1];
        ApiHostResolver.resolve(liveBase, (host, resolved) -> picked[0] = host + "/" + resolved);
        Loop.until("resolved", () -> picked[0] != null, 8000);

        // The second callback argument is true here, after the cold-start resolve.
        assertEquals(liveBase + "/true", picked[0]);
        assertEquals(liveBase, AppApiConfig.getApiHost());
        assertEquals(liveBase, BootstrapStore.loadStickyApi());
        List<Cookie> copied = AppHttpHolder.getInstance().getHttpClient().getCookieStore().getCookie(HttpUrl.get(liveBase + "/"));
        assertEquals("abc", copied.get(0).value());

        // The next start goes straight to the sticky host.
        int before = live.paths().size();
        picked[0] = null;
        ApiHostResolver.resolve(null, (host, resolved) -> picked[0] = host);
        Loop.until("resolved from sticky", () -> picked[0] != null, 8000);
        assertEquals(liveBase, picked[0]);
        // Only the paths received after the first resolve are checked, so this proves that the
        // sticky start itself requested the host-config path.
        assertTrue(live.paths().subList(before, live.paths().size()).contains("/mytio/config/apihost.tio_x"));
    }
}
