/*
 * Shows a short toast with the app context; null or empty text does nothing. Posting to the main
 * looper lets any thread call it, but Utils.init must have run.
 */
package com.nortanex.androidutils.widget;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;

/**
 * A short toast from any thread; empty text shows nothing.
 */
public final class Toaster {

    private Toaster() {
    }

    public static void show(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show());
    }
}
