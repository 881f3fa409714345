package com.nortanex.androidutils.listener;

import androidx.viewpager.widget.ViewPager;

/**
 * Turns a ViewPager's page changes into enter and leave: onPageLeave(position) for the page left,
 * then onPageEnter(position, previousPosition, dragged) for the page entered. The page shown first is entered
 * (previous -1) once the pager has laid out its pages.
 */
public class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {

    private int current;
    private boolean dragging;

    public SimpleOnPageChangeListener(ViewPager viewPager) {
        current = viewPager.getCurrentItem();
        viewPager.post(() -> {
            if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 0) {
                current = viewPager.getCurrentItem();
                onPageEnter(current, -1, false);
            }
        });
    }

    /**
     * The page at position was entered, from previousPosition; dragged when the user swiped.
     */
    public void onPageEnter(int position, int previousPosition, boolean dragged) {
    }

    /**
     * The page at position was left.
     */
    public void onPageLeave(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (position == current) {
            return;
        }
        int previous = current;
        current = position;
        onPageLeave(previous);
        onPageEnter(position, previous, dragging);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            dragging = true;
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            dragging = false;
        }
    }
}
