package com.nortanex.androidutils.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.maning.imagebrowserlibrary.ViewerActivity;
import com.nortanex.androidutils.R;
import com.nortanex.androidutils.widget.ShareSheet;
import com.nortanex.imclient.event.ForwardImageEvent;
import com.nortanex.imclient.event.QrCodeEvent;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ApiServerStandIn;
import testsupport.App;
import testsupport.BusLog;
import testsupport.Images;
import testsupport.Loop;
import tunnel.net.AppApiConfig;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBrowserHelperTest {

    /**
     * Started fresh in setUp and closed last in tearDown, after both activities are destroyed.
     */
    private ApiServerStandIn files;
    private ActivityController<Activity> host;
    /**
     * Stays null until openViewer runs, which is why tearDown checks it before destroying.
     */
    private ActivityController<ViewerActivity> viewer;
    private final BusLog bus = new BusLog();
    private final ImageBrowserHelper helper = new ImageBrowserHelper() {
        @Override
        public String resolveUrl(String url) {
            return AppApiConfig.resolve(url);
        }
    };

    @Before
    public void setUp() throws Exception {
        files = new ApiServerStandIn().start();
        App.awaitStartup();
        AppApiConfig.setApiHost(files.base());
        // The two PNGs differ in width (10 and 12), so a test can tell which page loaded from the
        // drawable's intrinsic width.
        files.serveFile("/a.png", Images.png(10, 10), "image/png");
        files.serveFile("/b.png", Images.png(12, 12), "image/png");
        files.serveFile("/c.gif", Images.GIF, "image/gif");
        host = Robolectric.buildActivity(Activity.class).setup();
        // Registered after the host activity exists and unregistered first in tearDown, so events
        // from teardown are not captured.
        bus.register();
    }

    @After
    public void tearDown() throws Exception {
        bus.unregister();
        if (viewer != null) {
            viewer.pause().stop().destroy();
        }
        host.pause().stop().destroy();
        files.close();
    }

    /** Opens the viewer that the helper started, and waits for the page's image. */
    private ImageView openViewer(int page) {
        // getNextStartedActivity removes the intent it returns, so each openViewer call consumes
        // exactly one start by the helper, in order.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
        viewer = Robolectric.buildActivity(ViewerActivity.class, started).setup();
        ViewPager pager = find(viewer.get().getWindow().getDecorView(), ViewPager.class);
        // Checks that the helper passed the requested index, so the pager opens on that page
        // rather than on page 0.
        assertEquals(page, pager.getCurrentItem());
        // The page's view is looked up by a tag equal to its index, and the first ImageView inside
        // it is used.
        ImageView image = find(pager.findViewWithTag(page), ImageView.class);
        // The image loads asynchronously over HTTP, so this polls for a drawable for up to 10
        // seconds.
        Loop.until("the page's image", () -> image.getDrawable() != null, 10_000);
        return image;
    }

    /**
     * Depth-first, pre-order search that returns the root itself when it matches, the first match
     * among its descendants otherwise, and null when nothing matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The latest toast's text; utilcode's toasts carry it in their own view. */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // When there is no toast, or it has no custom view or no TextView in it, this falls back
        // to Robolectric's recorded toast text.
        TextView text = toast == null || toast.getView() == null ? null : find(toast.getView(), TextView.class);
        return text == null ? ShadowToast.getTextOfLatestToast() : text.getText().toString();
    }

    private Dialog longPress(ImageView image) {
        image.performLongClick();
        // Gives the main looper 50 ms so the sheet can be shown before the latest dialog is read.
        Loop.settle(50);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheChosenPageAndSavesALongPressedBitmap() {
        // Page index 1 with two paths selects "/b.png", the 12-pixel image.
        helper.showImages(host.get().findViewById(android.R.id.content), 1, "/a.png", "/b.png");
        ImageView image = openViewer(1);
        // A width of 12 proves that the second path, not the first, was loaded on page 1.
        assertEquals(12, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, find((View) image.getParent(), android.widget.ProgressBar.class).getVisibility());

        Dialog sheet = longPress(image);
        // In the sheet opened from showImages, the QR row is hidden.
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_qr_code).getVisibility());
        sheet.findViewById(R.id.tv_save).performClick();
        // Saving is asynchronous, so this polls up to 5 seconds for the save toast.
        Loop.until("saved", () -> "已保存到相册".equals(toastText()), 5000);
        // Exactly one insert into MediaStore's external images URI, so the save wrote the bitmap
        // once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().stream().filter(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).count());
    }

    @Test
    public void forwardAndQrPostTheirEventsAndAGifHasNoQrRow() {
        // One model per path, in the same order; page 1 pairs "/b.png" with the second model.
        ArrayList<ImgForwardModel> models = new ArrayList<>(Arrays.asList(
                new ImgForwardModel("link-1", "m-1"), new ImgForwardModel("link-2", "m-2")));
        View from = host.get().findViewById(android.R.id.content);
        helper.showImagesWithForward(from, 1, models, "/a.png", "/b.png");
        ImageView image = openViewer(1);
        longPress(image).findViewById(R.id.tv_send_friend).performClick();
        ForwardImageEvent forward = bus.last(ForwardImageEvent.class);
        // The forward event carries the second model's link and id, which shows that the model was
        // picked by the current page index.
        assertEquals("link-2", forward.chatLinkId);
        assertEquals("m-2", forward.id);
        longPress(image).findViewById(R.id.tv_qr_code).performClick();
        assertNotNull(bus.last(QrCodeEvent.class).bitmap);
        // The first viewer is destroyed here because the next openViewer overwrites the field,
        // leaving only the second viewer for tearDown.
        viewer.pause().stop().destroy();

        // The same two-model list is passed with a single GIF at page 0, so the GIF pairs with the
        // first model.
        helper.showImagesWithForward(from, 0, models, "/c.gif");
        Dialog gifSheet = longPress(openViewer(0));
        // For a GIF the QR row is hidden, but forwarding stays available.
        assertEquals(View.GONE, gifSheet.findViewById(R.id.tv_qr_code).getVisibility());
        assertEquals(View.VISIBLE, gifSheet.findViewById(R.id.tv_send_friend).getVisibility());
    }

    @Test
    public void bitmapImagesResolveEveryUrlAndALongPressedGifOpensNoSheet() {
        // With showBitmapImages, page 1 holds the GIF, and a long press on it must show no dialog
        // at all.
        helper.showBitmapImages(host.get().findViewById(android.R.id.content), 1, "/a.png", "/c.gif");
        longPress(openViewer(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theShareSheetHandsEachPlatformToItsListener() {
        // Synchronized because the listener could be called from any thread.
        List<String> picked = Collections.synchronizedList(new ArrayList<>());
        ShareSheet.ShareListener listener = new ShareSheet.ShareListener() {
            @Override
            public void onQqClick(QMUIBottomSheet sheet, View item) {
                picked.add("qq");
            }

            @Override
            public void onWeChatClick(QMUIBottomSheet sheet, View item) {
                picked.add("wechat");
            }

            @Override
            public void onMomentsClick(QMUIBottomSheet sheet, View item) {
                picked.add("moments");
            }
        };
        // A new sheet is built and shown on each pass, and the item tagged 0, 1 and then 2 is
        // clicked; the expected order maps these tags to qq, wechat and moments.
        for (int tag = 0; tag < 3; tag++) {
            new ShareSheet(host.get(), listener).show();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.getWindow().getDecorView().findViewWithTag(tag).performClick();
        }
        assertEquals(Arrays.asList("qq", "wechat", "moments"), picked);
    }
}
