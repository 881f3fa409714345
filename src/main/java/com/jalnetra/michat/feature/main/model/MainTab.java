/*
 * Lists each possible main tab with its fragment class, layout, icon and title resources, in
 * display order. tabIndex is a fixed id separate from the page position: since GROUP can be
 * absent, MainActivity turns it into a position through the adapter's findTabPosition.
 */
package com.jalnetra.michat.feature.main.model;

import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.base.MainTabFragment;
import com.jalnetra.michat.feature.main.fragment.MainBrowserFragment;
import com.jalnetra.michat.feature.main.fragment.MeFragment;
import com.jalnetra.michat.feature.main.fragment.Nav1Fragment;

/**
 * The main tabs, in the order they are shown. GROUP is shown only while Nav1Fragment.groups has
 * groups.
 */
public enum MainTab {
    GROUP(1, Nav1Fragment.class, R.layout.fragment_find, R.drawable.ic_tab_group, R.string.tab_group),
    BROWSER(2, MainBrowserFragment.class, R.layout.fragment_main_browser, R.drawable.ic_tab_browser, R.string.tab_browser),
    ME(3, MeFragment.class, R.layout.fragment_me, R.drawable.ic_tab_me, R.string.my_name);

    /**
     * Fixed ids 1 to 3; with GROUP hidden, BROWSER sits at position 0 though its tabIndex stays 2.
     */
    public final int tabIndex;
    public final Class<? extends MainTabFragment> clazz;
    public final int layoutId;
    public final int iconId;
    public final int titleId;

    MainTab(int tabIndex, Class<? extends MainTabFragment> clazz, int layoutId, int iconId, int titleId) {
        this.tabIndex = tabIndex;
        this.clazz = clazz;
        this.layoutId = layoutId;
        this.iconId = iconId;
        this.titleId = titleId;
    }
}
