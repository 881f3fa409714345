package com.maning.imagebrowserlibrary;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the image viewer library's image engine (MNImageBrowser is not served by the
 * registries), under the name its callers use: loads one page's image into the view, showing
 * progressView meanwhile.
 */
public interface a {
    void a(Context context, String url, ImageView imageView, View progressView, View pageView);
}
