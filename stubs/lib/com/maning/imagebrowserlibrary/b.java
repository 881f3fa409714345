package com.maning.imagebrowserlibrary;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.maning.imagebrowserlibrary.model.ImageBrowserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tunnel.net.ImageActionListener;

/**
 * Stand-in for the image viewer library's builder (MNImageBrowser is not served by the
 * registries), under the names its callers use. a(View) opens ViewerActivity on the images, at the
 * chosen page, through the given engine; a long press goes to the listener.
 */
public class b {

    /** What the open viewer shows; a viewer shows one set at a time. */
    static b current;

    final Context context;
    a engine;
    ImageActionListener listener;
    List<String> urls = Collections.emptyList();
    int position;
    int progressLayoutId;
    boolean fullScreen;
    boolean showIndicator;
    ImageBrowserConfig.ScreenOrientationType orientation;

    private b(Context context) {
        this.context = context;
    }

    public static b a(Context context) {
        return new b(context);
    }

    /** The engine that loads each page. */
    public b a(a engine) {
        this.engine = engine;
        return this;
    }

    /** Full screen: no status bar. */
    public b b(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    /** The layout shown while a page loads. */
    public b b(int progressLayoutId) {
        this.progressLayoutId = progressLayoutId;
        return this;
    }

    public b a(ImageActionListener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows "page / pages" above the images. */
    public b a(boolean showIndicator) {
        this.showIndicator = showIndicator;
        return this;
    }

    public b a(ImageBrowserConfig.ScreenOrientationType orientation) {
        this.orientation = orientation;
        return this;
    }

    public b a(int position) {
        this.position = position;
        return this;
    }

    public b a(String url) {
        this.urls = Collections.singletonList(url);
        return this;
    }

    public b a(ArrayList<String> urls) {
        this.urls = new ArrayList<>(urls);
        return this;
    }

    /** Opens the viewer from the view that was tapped. */
    public void a(View view) {
        current = this;
        Intent intent = new Intent(context, ViewerActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
