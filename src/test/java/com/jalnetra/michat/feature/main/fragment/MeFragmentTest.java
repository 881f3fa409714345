/*
 * Checks the me tab against the API server's current user. With no user set, opening the main
 * screen shows a toast and the tab keeps its default title. Once a user with a nick is set, a new
 * activity shows that nick both in the tab title and in the profile name.
 */
package com.jalnetra.michat.feature.main.fragment;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.ApiServerStandIn;
import testsupport.App;
import testsupport.Loop;
import tunnel.net.AppApiConfig;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    /** The me tab follows the browser tab when there are no groups. */
    private static String meTitle(MainActivity activity) {
        ViewGroup strip = activity.findViewById(R.id.tab_strip);
        return ((TextView) strip.getChildAt(1).findViewById(R.id.tab_title)).getText().toString();
    }

    @Test
    public void theUserFromTheServerNamesTheMeTabAndAFailureIsToasted() throws Exception {
        // Try-with-resources closes the server even when an assertion fails.
        try (ApiServerStandIn api = new ApiServerStandIn().start()) {
            App.awaitStartup();
            AppApiConfig.setApiHost(api.base());

            // No current user is set yet, so the user request fails.
            ActivityController<MainActivity> signedOut = Robolectric.buildActivity(MainActivity.class).setup();
            Loop.until("the toast", () -> ShadowToast.getLatestToast() != null, 5000);
            assertEquals("未登录", ShadowToast.getTextOfLatestToast());
            assertEquals("我", meTitle(signedOut.get()));
            signedOut.pause().stop().destroy();

            api.setCurrentUser(Collections.singletonMap("nick", "Ravi"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView name = activity.findViewById(R.id.tv_my_name);
            // Waits because the name arrives from the server after the activity is built.
            Loop.until("the user's name", () -> "Ravi".contentEquals(name.getText()), 5000);
            assertEquals("Ravi", meTitle(activity));
        }
    }
}
