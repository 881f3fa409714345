/*
 * Opens an applet by code in the browser tab and loads its home page through the tunnel. Each test
 * starts a fresh API server that knows code 8888 and one tunnel line on a port reserved in setUp.
 * Each also starts a local HTTPS site that answers with its request path. The first test starts
 * the tunnel server only after the app has failed and shown its error view. The second starts it
 * up front and checks how a system notice and a cleared applet cache change the page.
 */
package com.jalnetra.michat.feature.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.MainActivity;
import com.nortanex.imclient.ImClient;
import com.nortanex.imclient.model.body.wx.WxUserSysNtf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.ApiServerStandIn;
import standin.TunnelServerStandIn;
import testsupport.App;
import testsupport.Loop;
import tunnel.net.AppApiConfig;
import testsupport.Tls;
import testsupport.WebHost;
import tunnel.net.AppletCache;
import tunnel.net.TunnelWebProxy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHost.Feature.class, WebHost.Controller.class}, instrumentedPackages = "androidx.webkit")
public class MainBrowserFragmentTest {

    // The tunnel server is built with this token and the API hands it out with the line, so the
    // two match.
    private static final String TOKEN = "tunnel-token-0123456789abcdef";

    private ApiServerStandIn api;
    private TunnelServerStandIn tunnel;
    private final MockWebServer site = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private int tunnelPort;

    @Before
    public void setUp() throws Exception {
        api = new ApiServerStandIn().start();
        // Waits for app startup, then points the app at this test's API server.
        App.awaitStartup();
        AppApiConfig.setApiHost(api.base());
        site.useHttps(Tls.serverSocketFactory(), false);
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("page " + request.getPath());
            }
        });
        site.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        Map<String, Object> entry = new HashMap<>();
        entry.put("code", "8888");
        entry.put("homeUrl", "127.0.0.1:" + site.getPort() + "/home");
        entry.put("name", "Shop");
        api.addAppletCode("8888", entry);
        // The port is only reserved: the socket closes at once, so nothing listens there until a
        // test starts the tunnel server on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            tunnelPort = socket.getLocalPort();
        }
        Map<String, Object> line = new HashMap<>();
        line.put("name", "line-1");
        line.put("tunnelUrl", "ws://127.0.0.1:" + tunnelPort + "/tunnel");
        line.put("token", TOKEN);
        api.setTunnelLines(Collections.singletonList(line));
        // Drops lines fetched by an earlier test, so the one set above is used.
        TunnelWebProxy.getInstance().clearLinesCache();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws IOException {
        // The activity goes first, then the IM client, then the servers.
        controller.pause().stop().destroy();
        ImClient.getInstance().release();
        api.close();
        if (tunnel != null) {
            tunnel.close();
        }
        site.shutdown();
    }

    private WebView webView() {
        return controller.get().findViewById(R.id.browser_webview);
    }

    // Waits for the code dialog to show, types 8888 and confirms.
    private void enterCode() {
        Loop.until("the code dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_applet_code)).setText("8888");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_applet_confirm).performClick();
    }

    @Test
    public void aCodeOpensTheHomePageThroughTheTunnelAfterTheErrorViewRetries() throws Exception {
        enterCode();
        View error = controller.get().findViewById(R.id.ll_tunnel_error);
        // With nothing on the tunnel port the connection fails, which brings up the error view
        // with its retry hint.
        Loop.until("the error view", () -> error.getVisibility() == View.VISIBLE, 20_000);
        TextView hint = controller.get().findViewById(R.id.tv_tunnel_error_hint);
        assertEquals("3 秒后自动重试", hint.getText().toString());

        // Started on the reserved port, so the next retry finds it.
        tunnel = new TunnelServerStandIn(TOKEN, tunnelPort);
        // Moves the clock just past the 3-second retry.
        Loop.advance(3100);
        Loop.until("the home page", () -> shadowOf(webView()).getLastLoadedUrl() != null, 20_000);
        assertEquals(View.GONE, error.getVisibility());
        String home = shadowOf(webView()).getLastLoadedUrl();
        assertEquals("https://127.0.0.1:" + site.getPort() + "/home", home);
        // Fetches the loaded URL again to check what the site answers through it.
        try (Response page = WebHost.fetch(home)) {
            assertEquals("page /home", page.body().string());
        }
        // Exactly one request went through the tunnel server.
        assertEquals(1, tunnel.relayCount());
        // The first tab_title in the activity shows the applet's name.
        assertEquals("Shop", ((TextView) controller.get().findViewById(R.id.tab_title)).getText().toString());
    }

    @Test
    public void aSystemNoticeRefetchesTheAppletAndClearingItBlanksThePage() throws Exception {
        tunnel = new TunnelServerStandIn(TOKEN, tunnelPort);
        enterCode();
        Loop.until("the home page", () -> shadowOf(webView()).getLastLoadedUrl() != null, 20_000);
        // Counts the requests made so far, so that only later ones are searched for the refetch.
        int requests = api.paths().size();

        WxUserSysNtf notice = new WxUserSysNtf();
        notice.code = 35;
        // A system notice with code 35, posted on the IM client's event bus, leads the app to
        // request the applet enter path again.
        ImClient.getInstance().getEventBus().post(notice);
        Loop.until("refetched", () -> api.paths().subList(requests, api.paths().size())
                .contains("/mytio/applet/enter.tio_x"), 5000);

        // Clearing the applet cache blanks the web view.
        AppletCache.clear();
        Loop.settle(50);
        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());

        // The close button moves the pager to item 1.
        controller.get().findViewById(R.id.iv_browser_close).performClick();
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.vp_main)).getCurrentItem());
    }
}
