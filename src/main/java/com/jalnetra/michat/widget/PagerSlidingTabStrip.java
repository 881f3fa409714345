/*
 * Draws one equal-width tab per pager page and keeps the selected state in step with the pager.
 * setViewPager must come first: it stores the pager, listens for page changes and builds the tabs,
 * and notifyDataSetChanged and onTabClick both read the pager. Page changes from any source reach
 * updateSelection through the page listener, while tab taps move the pager and then call a
 * listener. Icons are not set here; callers fill them through getTabIcon.
 */
package com.jalnetra.michat.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SizeUtils;
import com.jalnetra.michat.R;

/**
 * The tab bar under the main pager: one tab (icon over title) per page. A tap on another tab
 * selects its page and tells the TabSelectListener; a tap on the current tab tells the
 * TabStateListener.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    public interface TabSelectListener {
        void onTabSelected(int position);
    }

    public interface TabStateListener {
        void onTabReselected(int position);
    }

    private ViewPager pager;
    private TabSelectListener selectListener;
    private TabStateListener stateListener;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabSelectListener(TabSelectListener listener) {
        selectListener = listener;
    }

    public void setTabStateListener(TabStateListener listener) {
        stateListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Swipes and programmatic moves, as well as taps, mark the new page's tab selected here.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSelection();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Brings the tabs in line with the adapter: new titles, or new tabs when the pages changed.
     */
    public void notifyDataSetChanged() {
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // Same count means the pages are unchanged, so only titles are refreshed and the tab
        // views, with any icons set on them, are kept; this is how a new browser title shows.
        if (count == getChildCount()) {
            for (int i = 0; i < count; i++) {
                ((TextView) getChildAt(i).findViewById(R.id.tab_title)).setText(adapter.getPageTitle(i));
            }
            return;
        }
        // A count change rebuilds every tab, so icons set earlier are gone until a caller sets
        // them again.
        removeAllViews();
        ColorStateList textColors = getResources().getColorStateList(R.color.tab_text, getContext().getTheme());
        for (int i = 0; i < count; i++) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            int padding = SizeUtils.dp2px(4);
            tab.setPadding(padding, padding, padding, padding);
            ImageView icon = new ImageView(getContext());
            // The ids let getTabIcon and the title refresh find the views inside each tab.
            icon.setId(R.id.tab_icon);
            tab.addView(icon, new LayoutParams(SizeUtils.dp2px(24), SizeUtils.dp2px(24)));
            TextView title = new TextView(getContext());
            title.setId(R.id.tab_title);
            title.setText(adapter.getPageTitle(i));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // The color state list follows the selected state that updateSelection sets on each
            // tab.
            title.setTextColor(textColors);
            tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // A per-iteration copy, since the lambda needs an effectively final value.
            int position = i;
            tab.setOnClickListener(v -> onTabClick(position));
            // Width 0 with weight 1 gives each tab an equal share; three tabs each take a third.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        updateSelection();
    }

    /**
     * The icon view of the tab at position.
     */
    public ImageView getTabIcon(int position) {
        View tab = getChildAt(position);
        return tab == null ? null : tab.findViewById(R.id.tab_icon);
    }

    private void onTabClick(int position) {
        // Tapping the current tab only reports a reselect; the pager does not move.
        if (pager.getCurrentItem() == position) {
            if (stateListener != null) {
                stateListener.onTabReselected(position);
            }
            return;
        }
        // Jumps without animation, then reports the tap to the select listener.
        pager.setCurrentItem(position, false);
        if (selectListener != null) {
            selectListener.onTabSelected(position);
        }
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            // Example: with current item 1 of 3 tabs, only the middle tab is selected.
            getChildAt(i).setSelected(i == pager.getCurrentItem());
        }
    }
}
