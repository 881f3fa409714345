/*
 * Tests AppletCodeDialog against a local API server that knows the code "8888". Calls to
 * showIfNeeded made while a dialog is open are queued, and every queued listener is told the same
 * result: the entry on confirm, or "cancelled" on the cancel button or back. The dialog shows an
 * empty-input error without asking the server and shows the server's message for an unknown code.
 * Once an entry is cached, or the server's probe returns a usable one, later calls answer at once
 * without a dialog.
 */
package tunnel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lweafi.iagio.R;
import com.nortanex.httpclient.model.response.AppletEnterResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ApiServerStandIn;
import testsupport.App;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class AppletCodeDialogTest {

    private ApiServerStandIn api;
    private ActivityController<Activity> controller;
    /**
     * Each listener call is kept in order as "name:code" or "name:cancelled", so the tests can
     * check which queued callers were told and in what order.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        api = new ApiServerStandIn().start();
        // The start-up bootstrap also picks the API host, so it is awaited first; otherwise it
        // could replace the host set on the next line.
        App.awaitStartup();
        AppApiConfig.setApiHost(api.base());
        Map<String, Object> entry = new HashMap<>();
        entry.put("code", "8888");
        entry.put("homeUrl", "https://127.0.0.1/home");
        entry.put("name", "Shop");
        // The server answers the code "8888" with this entry; the test later expects its homeUrl
        // in AppletCache.
        api.addAppletCode("8888", entry);
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        api.close();
    }

    private AppletCodeDialog.AppletCodeListener listener(String name) {
        return new AppletCodeDialog.AppletCodeListener() {
            @Override
            public void onEntered(AppletEnterResp resp) {
                told.add(name + ":" + resp.code);
            }

            @Override
            public void onCancelled() {
                told.add(name + ":cancelled");
            }
        };
    }

    private Dialog awaitDialog() {
        // The dialog can appear only after looper work has run, so this idles the main looper
        // until the dialog is both the latest one and showing.
        Loop.until("the code dialog", () -> ShadowDialog.getLatestDialog() instanceof AppletCodeDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void asksForACodeShowsErrorsAndTellsEveryQueuedCaller() {
        Activity activity = controller.get();
        // Both calls come before the dialog is up; the second is queued and not given a dialog of
        // its own, which is why both "a" and "b" are told later.
        AppletCodeDialog.showIfNeeded(activity, listener("a"));
        AppletCodeDialog.showIfNeeded(activity, listener("b"));
        Dialog dialog = awaitDialog();
        EditText input = dialog.findViewById(R.id.et_applet_code);
        TextView error = dialog.findViewById(R.id.tv_applet_error);
        View confirm = dialog.findViewById(R.id.tv_applet_confirm);

        // With empty input, the error is local text from resources and no request is made.
        confirm.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.applet_code_empty), error.getText().toString());

        input.setText("0000");
        confirm.performClick();
        // An unknown code brings back the server's message text, and the input is cleared so the
        // user can type again.
        Loop.until("the server's message", () -> "入口码不存在".equals(error.getText().toString()), 5000);
        assertEquals("", input.getText().toString());

        // The spaces are trimmed before sending: the listeners receive 8888, and the dialog closes
        // after telling both callers.
        input.setText(" 8888 ");
        confirm.performClick();
        Loop.until("entered", () -> told.size() == 2, 5000);
        assertEquals(List.of("a:8888", "b:8888"), told);
        assertFalse(dialog.isShowing());
        assertEquals("https://127.0.0.1/home", AppletCache.getHomeUrl());

        // With a cached entry, the call tells the listener synchronously, so told is read with no
        // wait.
        AppletCodeDialog.showIfNeeded(activity, listener("c"));
        assertEquals("c:8888", told.get(2));
    }

    @Test
    public void aUsableProbeNeedsNoCodeAndCancelIsReported() {
        Activity activity = controller.get();
        // A caller queued while the dialog is open is told too, by the cancel button and by back.
        AppletCodeDialog.showIfNeeded(activity, listener("a"));
        Dialog dialog = awaitDialog();
        AppletCodeDialog.showIfNeeded(activity, listener("a2"));
        // The cancel click tells both queued callers at once, with no looper run needed.
        dialog.findViewById(R.id.tv_applet_cancel).performClick();
        assertEquals(List.of("a:cancelled", "a2:cancelled"), told);
        AppletCodeDialog.showIfNeeded(activity, listener("c"));
        dialog = awaitDialog();
        AppletCodeDialog.showIfNeeded(activity, listener("c2"));
        dialog.onBackPressed();
        // Back is reported only after the main looper runs, so this waits for it.
        Loop.until("back reported", () -> told.size() == 4, 2000);
        assertEquals(List.of("c:cancelled", "c2:cancelled"), told.subList(2, 4));
        // Cancelling leaves no cached entry.
        assertNull(AppletCache.get());

        Map<String, Object> open = new HashMap<>();
        open.put("code", "open");
        open.put("homeUrl", "https://127.0.0.1/open");
        // A usable entry from the server's probe lets showIfNeeded answer "b" without a dialog,
        // and that entry is cached.
        api.setProbeEntry(open);
        AppletCodeDialog.showIfNeeded(activity, listener("b"));
        Loop.until("probed", () -> told.size() == 5, 5000);
        assertEquals("b:open", told.get(4));
        assertTrue(AppletCache.get().isUsable());
    }
}
