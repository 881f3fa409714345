/*
 * Checks that the main screen connects to the local IM and API servers. It also checks that its
 * tab strip drives the pager and the fragments' enter, leave, selected and reselected hooks, which
 * TabHooks records in order. Settings go in as system properties before the app starts. They are
 * cleared afterwards so later test classes start without them.
 */
package com.jalnetra.michat.feature.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.adapter.MainTabPagerAdapter;
import com.jalnetra.michat.feature.main.fragment.Nav1Fragment;
import com.nortanex.imclient.ImClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import standin.ApiServerStandIn;
import standin.ImServerStandIn;
import testsupport.Im;
import testsupport.Loop;
import testsupport.TabHooks;
import tunnel.net.AppApiConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHooks.class, instrumentedPackages = "com.jalnetra.michat.feature.main.base")
public class MainActivityTest {

    private static ImServerStandIn im;
    private static ApiServerStandIn api;

    /** The app reads its settings when it starts, so the stand-ins come first. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        im = new ImServerStandIn();
        api = new ApiServerStandIn().start();
        System.setProperty("michat.api.host", api.base());
        System.setProperty("michat.im.lines", "127.0.0.1:" + im.port());
        System.setProperty("michat.im.token", "start-token");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        // Cleared so that test classes running later in the same JVM do not see these servers.
        for (String key : new String[]{"michat.api.host", "michat.im.lines", "michat.im.token"}) {
            System.clearProperty(key);
        }
        Im.shutDown();
        im.close();
        api.close();
    }

    private static String title(ViewGroup strip, int position) {
        return ((TextView) strip.getChildAt(position).findViewById(R.id.tab_title)).getText().toString();
    }

    @Test
    public void theAppStartsConnectsAndItsTabsReachTheFragments() throws Exception {
        // Waits for the app's own startup to reach both servers before any activity is built.
        Loop.until("IM handshake", () -> ImClient.getInstance().isHandshaking(), 10_000);
        Loop.until("API host", () -> api.base().equals(AppApiConfig.getApiHost()), 10_000);

        // A static field, set before the activity is built and reset at the end so other tests see
        // no groups.
        Nav1Fragment.groups = Arrays.asList("family");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.vp_main);
        ViewGroup strip = activity.findViewById(R.id.tab_strip);
        Loop.settle(50);
        // One group gives three tabs.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("群组", title(strip, 0));
        assertEquals("浏览", title(strip, 1));
        assertEquals("我", title(strip, 2));
        // Building the activity enters only the first tab.
        assertEquals(Arrays.asList("Nav1Fragment:enter(-1,false)"), TabHooks.calls);

        // The first click selects tab 1; the second, on the tab already selected, is reported as
        // reselected.
        strip.getChildAt(1).performClick();
        strip.getChildAt(1).performClick();
        Loop.settle(50);
        assertEquals(Arrays.asList("Nav1Fragment:enter(-1,false)", "Nav1Fragment:leave",
                "MainBrowserFragment:enter(0,false)", "MainBrowserFragment:selected",
                "MainBrowserFragment:reselected"), TabHooks.calls);
        assertTrue(strip.getChildAt(1).isSelected());
        MainTabPagerAdapter adapter = (MainTabPagerAdapter) pager.getAdapter();
        // The page left behind is fully transparent.
        assertEquals(0f, adapter.getFragment(0).getView().getAlpha(), 0.01f);

        TabHooks.calls.clear();
        pager.beginFakeDrag();
        // Dragging right by 80% of the width goes back to page 0. The hooks record this move as
        // enter(1,true), where the click gave enter(0,false).
        pager.fakeDragBy(pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        Loop.settle(400);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Arrays.asList("MainBrowserFragment:leave", "Nav1Fragment:enter(1,true)"), TabHooks.calls);

        // The browser tab's title follows the name given.
        activity.setBrowserName("Shop");
        assertEquals("Shop", title(strip, 1));
        controller.pause().stop().destroy();
        Nav1Fragment.groups = new ArrayList<>();
    }
}
