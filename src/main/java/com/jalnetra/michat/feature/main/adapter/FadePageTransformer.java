package com.jalnetra.michat.feature.main.adapter;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades pages linearly with distance from the centre: alpha is 1 at position 0, 0.5 at ±0.5, and 0
 * at ±1 and beyond.
 */
class FadePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        if (position < -1f) {
            // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setAlpha(0f);
        } else if (position < 0f) {
            // [-1,0)
            page.setAlpha(1f + position);
        } else if (position < 1f) {
            // [0,1)
            page.setAlpha(1f - position);
        } else {
            // [1,+Infinity)
            // This page is way off-screen to the right.
            page.setAlpha(0f);
        }
    }
}
