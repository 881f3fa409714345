/*
 * Runs the app's image loaders against an HTTPS API server that serves files under /ossimg/:
 * Glide, Fresco through TioImageView, and EmojiImageLoader. Each test points the app at a fresh
 * server with relay mode 1. It first records a relay failure, so no relay preference from an
 * earlier test carries over. Counting requests per path then shows whether the relay was used and
 * how often. The emoji test also checks single downloads, the disk cache and a name too long to
 * store.
 */
package com.nortanex.androidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.nortanex.androidutils.engine.GlideImageLoader;
import com.nortanex.androidutils.util.OkHttpImageFetcher;
import com.nortanex.androidutils.widget.imageview.TioImageView;
import com.nortanex.httpclient.utils.MediaRelayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ApiServerStandIn;
import testsupport.App;
import testsupport.Images;
import testsupport.Loop;
import tunnel.net.AppApiConfig;
import testsupport.Tls;
import tunnel.net.EmojiImageLoader;

/**
 * The image loaders with relay mode 1: a direct CDN URL that can't be reached falls back to the
 * API server's /ossimg/ relay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest {

    /**
     * The direct URLs built on this host are expected to fail, so each image must come from the
     * relay.
     */
    private static final String CDN = "https://media-cdn.example";

    private ApiServerStandIn api;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        api = new ApiServerStandIn();
        api.useHttps(Tls.serverSocketFactory());
        api.start();
        App.awaitStartup();
        AppApiConfig.setApiHost(api.base());
        // Relay mode 1 for this test; tearDown loads null to undo it.
        MediaRelayManager.loadConfig(Collections.singletonMap("media.relay.mode", "1"));
        // A relay failure closes any prefer-relay window an earlier test opened.
        MediaRelayManager.recordFailure(3, null, null, 0);
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        MediaRelayManager.loadConfig(null);
        controller.pause().stop().destroy();
        api.close();
    }

    /**
     * Gives each view a 200x200 slot in the activity's content so that it gets laid out.
     */
    private <V extends ImageView> V attach(V view) {
        ((FrameLayout) controller.get().findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(200, 200));
        return view;
    }

    /**
     * Counts exact path matches among the requests the API server has received.
     */
    private int requests(String path) {
        return Collections.frequency(api.paths(), path);
    }

    @Test
    public void glideFallsBackToTheRelayAndCountsTheRescue() {
        api.serveFile("/lexiang/glide.png", Images.png(8, 8), "image/png");
        ImageView view = attach(new ImageView(controller.get()));
        String url = CDN + "/lexiang/glide.png";
        GlideImageLoader.getInstance().displayImage(controller.get(), url, view);
        Loop.until("the image", () -> view.getDrawable() != null, 10_000);
        // The relay path is /ossimg/ followed by the CDN path.
        assertEquals(1, requests("/ossimg/lexiang/glide.png"));
        // After one successful rescue, describeStatus reports the mode, the rescue and the prefer
        // state.
        assertEquals("mode=1,rescue-ok,prefer", MediaRelayManager.describeStatus(url));
    }

    @Test
    public void frescoFallsBackToTheRelayAndSizesTheView() {
        api.serveFile("/lexiang/fresco.png", Images.png(40, 20), "image/png");
        TioImageView view = attach(new TioImageView(controller.get()));
        view.loadScaledImage(CDN + "/lexiang/fresco.png", 0, 0);
        // Both must hold: one relay request and an image in the view.
        Loop.until("the image", () -> requests("/ossimg/lexiang/fresco.png") == 1 && view.getHierarchy().hasImage(), 10_000);
        assertEquals("127.0.0.1", OkHttpImageFetcher.getResolvedAddress(api.base() + "/ossimg/lexiang/fresco.png"));
        // The 40x20 image has the same 2:1 shape as the 1000x500 case below, so it gets 489x244.
        Loop.until("sized by calculateSize", () -> view.getLayoutParams().width == 489, 5000);
        assertEquals(244, view.getLayoutParams().height);

        // A failed request is logged by RequestTimingListener: relay first now, then the direct URL.
        attach(new TioImageView(controller.get())).loadUrl(CDN + "/lexiang/missing.png");
        // Waits for an img-fail report whose message ends with chat dns.
        Loop.until("failure report", () -> api.reports().stream().anyMatch(r -> "img-fail".equals(r.get("tag"))
                && r.get("msg").endsWith("chat dns")), 10_000);
    }

    @Test
    public void calculateSizeKeepsEachAspectRange() {
        // Each row is width, height, expected width and expected height. For example, 1x10 gives
        // 244x612 and 3x1 gives 612x244, while 0x5 falls back to the square 486x486.
        int[][] cases = {{1, 10, 244, 612}, {9, 20, 244, 544}, {3, 4, 364, 486}, {1, 1, 486, 486},
                {1000, 500, 489, 244}, {3, 1, 612, 244}, {0, 5, 486, 486}};
        for (int[] c : cases) {
            int[] size = TioImageView.calculateSize(c[0], c[1]);
            assertEquals(c[0] + "x" + c[1], c[2], size[0]);
            assertEquals(c[0] + "x" + c[1], c[3], size[1]);
        }
    }

    @Test
    public void emojiImagesDownloadOncePerUrlAndComeBackFromDisk() throws Exception {
        api.serveFile("/emojipack/smile.png", Images.png(16, 16), "image/png");
        String url = CDN + "/emojipack/smile.png";
        List<String> told = Collections.synchronizedList(new ArrayList<>());
        EmojiImageLoader loader = EmojiImageLoader.getInstance();
        // Two loads of one URL: the test expects both callers to be answered from a single
        // download.
        loader.load(url, (u, bitmap) -> told.add("a"));
        loader.load(url, (u, bitmap) -> told.add("b"));
        Loop.until("both callers", () -> told.size() == 2, 10_000);
        assertEquals(1, requests("/ossimg/emojipack/smile.png"));
        // The disk copy lives under emojipack in the cache directory, one file for the one URL.
        File[] cached = new File(controller.get().getCacheDir(), "emojipack").listFiles();
        assertEquals(1, cached.length);

        // A new process: memory is gone, the disk copy is read and nothing is downloaded.
        Field memory = EmojiImageLoader.class.getDeclaredField("bitmapCache");
        memory.setAccessible(true);
        ((LruCache<?, ?>) memory.get(loader)).evictAll();
        Bitmap[] again = new Bitmap[1];
        loader.load(url, (u, bitmap) -> again[0] = bitmap);
        Loop.until("from disk", () -> again[0] != null, 10_000);
        // Still one request, so the bitmap came from disk.
        assertEquals(1, requests("/ossimg/emojipack/smile.png"));
        assertEquals(16, again[0].getWidth());

        // The rescue opened the prefer-relay window: the relay's 404 goes on to the direct URL,
        // whose failure is the one reported.
        loader.load(CDN + "/emojipack/missing.png", (u, bitmap) -> told.add("never"));
        Loop.until("failure report", () -> api.reports().stream().anyMatch(r -> "img-fail".equals(r.get("tag"))
                && r.get("msg").endsWith("emojipack dns")), 10_000);
        // The relay is asked once for the missing image before the direct URL is tried.
        assertEquals(1, requests("/ossimg/emojipack/missing.png"));
        // The failure leaves the earlier image cached.
        assertNotNull(loader.getCachedBitmap(url));

        // A name too long for the disk cache: the image still reaches its caller.
        String longName = "/emojipack/" + "l".repeat(300) + ".png";
        api.serveFile(longName, Images.png(8, 8), "image/png");
        Bitmap[] unsaved = new Bitmap[1];
        loader.load(CDN + longName, (u, bitmap) -> unsaved[0] = bitmap);
        Loop.until("the long-named image", () -> unsaved[0] != null, 10_000);
    }
}
