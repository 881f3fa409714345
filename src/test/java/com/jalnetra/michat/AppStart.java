/*
 * Drives the app end to end against local servers for a fixed wall-clock time. The servers start
 * once per class, and their addresses reach the app through system properties before any activity
 * is built. The single test adds an HTTPS home page, launches MainActivity and polls every 100 ms.
 * Each pass prints new log lines with chosen tags, each newly shown dialog, and each new page the
 * browser loads, fetched again to show its body. After the deadline it draws the window to a PNG
 * and tears the activity down.
 */
package com.jalnetra.michat;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.jalnetra.michat.feature.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import standin.ApiServerStandIn;
import standin.ImServerStandIn;
import standin.TunnelServerStandIn;
import testsupport.Loop;
import testsupport.Tls;
import testsupport.WebHost;

/**
 * The start command (README): starts the stand-ins on 127.0.0.1, points the app's settings at
 * them, launches the app under Robolectric for start.seconds seconds (default 20) printing the
 * app's own log lines and the screens it opens, and saves target/main-screen.png. Not part of the
 * test run: {@code mvn test -Dtest=AppStart -Dstart.seconds=20}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHost.Feature.class, WebHost.Controller.class}, instrumentedPackages = "androidx.webkit")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    // Only log lines with these tags are printed; all others are skipped.
    private static final Set<String> TAGS = new HashSet<>(Arrays.asList("MichatApp", "TioConn", "TioIM",
            "ApiHostResolver", "ApiHostFailover", "TunnelWebProxy", "LogReporter", "ImageNet"));
    // The tunnel server checks this token, and the same value is handed to the app in the tunnel
    // line, so both must agree.
    private static final String TOKEN = "start-tunnel-token-0123456789";

    private static ImServerStandIn im;
    private static ApiServerStandIn api;
    private static TunnelServerStandIn tunnel;
    private static final MockWebServer site = new MockWebServer();

    @BeforeClass
    public static void startStandIns() throws Exception {
        im = new ImServerStandIn();
        api = new ApiServerStandIn().start();
        tunnel = new TunnelServerStandIn(TOKEN);
        // The tunnel line the API returns, with the keys name, tunnelUrl and token.
        Map<String, Object> line = new HashMap<>();
        line.put("name", "stand-in line");
        line.put("tunnelUrl", tunnel.url());
        line.put("token", TOKEN);
        api.setTunnelLines(Collections.singletonList(line));
        api.setCurrentUser(Collections.singletonMap("nick", "Ravi"));
        // The app reads these properties when it starts, which is why they are set here, before
        // run builds MainActivity.
        System.setProperty("michat.api.host", api.base());
        System.setProperty("michat.im.lines", "127.0.0.1:" + im.port());
        System.setProperty("michat.im.token", "start-token");
        System.out.println("stand-ins: IM 127.0.0.1:" + im.port() + ", API " + api.base() + ", tunnel " + tunnel.url());
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        im.close();
        api.close();
        tunnel.close();
        site.shutdown();
    }

    @Test
    public void run() throws Exception {
        // Wall-clock seconds, parsed as a long, so a non-numeric value fails here with
        // NumberFormatException.
        long seconds = Long.parseLong(System.getProperty("start.seconds", "20"));
        // The applet's home page: an HTTPS site on this machine, opened without a code.
        site.useHttps(Tls.serverSocketFactory(), false);
        // Every path gets the same page.
        site.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return new MockResponse().setBody("<html><body>Shop home</body></html>");
            }
        });
        // Port 0 lets the system pick a free port, which getPort then reads back for the home URL.
        site.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        Map<String, Object> entry = new HashMap<>();
        entry.put("code", "8888");
        entry.put("homeUrl", "https://127.0.0.1:" + site.getPort() + "/");
        entry.put("name", "Shop");
        // The entry the API serves for code 8888, whose home URL points at the local HTTPS site.
        api.setProbeEntry(entry);
        // setup runs the activity through create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("screen: " + main.get().getClass().getSimpleName());
        WebView webView = main.get().findViewById(R.id.browser_webview);
        int printed = 0;
        Object dialog = null;
        String page = null;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // Each pass also sleeps 100 ms of real time, so the servers' own threads get time to
            // answer.
            Loop.advance(100);
            Thread.sleep(100);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            // printed keeps its value across passes, so each log line is printed once.
            for (; printed < logs.size(); printed++) {
                ShadowLog.LogItem item = logs.get(printed);
                if (TAGS.contains(item.tag)) {
                    System.out.println(item.tag + ": " + item.msg);
                }
            }
            // Compares by identity: a dialog is reported only when a different one becomes the
            // latest, and the first null matches the initial null.
            if (ShadowDialog.getLatestDialog() != dialog) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("screen: dialog " + dialog.getClass().getSimpleName());
            }
            // A page is fetched once, when a different URL becomes the last one loaded.
            String loaded = shadowOf(webView).getLastLoadedUrl();
            if (loaded != null && !loaded.equals(page)) {
                page = loaded;
                try (Response response = WebHost.fetch(page)) {
                    System.out.println("screen: browser tab shows " + page + " through the tunnel: " + response.body().string());
                }
            }
        }
        // A path relative to the working directory; each run overwrites the file.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot(main.get().getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Log.i("MichatApp", "main screen saved as " + png.getAbsolutePath());
        System.out.println("main screen saved as " + png.getAbsolutePath());
        // Runs the rest of the lifecycle so the activity does not outlive the run.
        main.pause().stop().destroy();
    }

    // Draws the view at its laid-out size; Bitmap.createBitmap throws IllegalArgumentException if
    // that size is zero.
    private static Bitmap screenshot(View root) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
