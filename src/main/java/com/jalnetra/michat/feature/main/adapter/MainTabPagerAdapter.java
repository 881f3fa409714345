/*
 * Binds the main tabs to a ViewPager. The constructor keeps every tab's page alive off-screen,
 * adds a fade transition and forwards page enter and leave events to the fragment at that
 * position. Only then does it install itself as the adapter. Taps and repeat taps from the tab
 * strip are forwarded to that position's fragment in the same way.
 */
package com.jalnetra.michat.feature.main.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.jalnetra.michat.widget.PagerSlidingTabStrip;
import com.nortanex.androidutils.listener.SimpleOnPageChangeListener;

/**
 * 带 ViewPager 的 Adapter
 */
public class MainTabPagerAdapter extends BaseMainTabAdapter implements PagerSlidingTabStrip.TabSelectListener,
        PagerSlidingTabStrip.TabStateListener {

    public MainTabPagerAdapter(FragmentManager fm, final ViewPager viewPager, Context ctx) {
        super(fm, ctx);
        // A limit equal to the tab count keeps every page attached, so fragments keep their views
        // while the user is on another tab.
        viewPager.setOffscreenPageLimit(getTabCount());
        viewPager.setPageTransformer(true, new FadePageTransformer());
        viewPager.addOnPageChangeListener(new SimpleOnPageChangeListener(viewPager) {
            @Override
            public void onPageEnter(int position, int previousPosition, boolean dragged) {
                super.onPageEnter(position, previousPosition, dragged);
                // previousPosition and dragged are passed on so the fragment can tell where the
                // user came from and whether the move was a swipe.
                getFragment(position).onTabEnter(previousPosition, dragged);
            }

            @Override
            public void onPageLeave(int position) {
                super.onPageLeave(position);
                // Called for the page being left, before or alongside the enter event of the new
                // page.
                getFragment(position).onTabLeave();
            }
        });
        // Set last, after super has built the tabs and fragments that getCount and getItem read.
        viewPager.setAdapter(this);
    }

    @Override
    public void onTabSelected(int position) {
        getFragment(position).onTabSelected();
    }

    @Override
    public void onTabReselected(int position) {
        // Fires when the already-selected tab is tapped again, as opposed to onTabSelected for a
        // switch.
        getFragment(position).onTabReselected();
    }
}
