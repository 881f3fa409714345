package com.jalnetra.michat.feature.main.model;

import android.text.TextUtils;

/**
 * Tab titles set at run time: the browser tab shows the applet's name once it is known.
 */
public final class MainTabTexts {

    private static volatile String browserTitle;

    private MainTabTexts() {
    }

    public static boolean hasBrowserTitle() {
        return !TextUtils.isEmpty(browserTitle);
    }

    public static String getBrowserTitle() {
        return browserTitle;
    }

    public static void setBrowserTitle(String title) {
        browserTitle = title;
    }
}
