/*
 * Builds the main tab list from MainTab.values() and pairs each tab with one fragment. GROUP is
 * left out when Nav1Fragment.groups is null or empty. A fragment of the same class that the
 * FragmentManager already holds is reused; otherwise a new one is created. Pager positions index
 * both arrays, so a position, its tab and its fragment line up. Both arrays are filled once in the
 * constructor, so later changes to the groups do not change the tab set. Subclasses attach the
 * adapter to a pager, which gets pages through getItem and titles through getPageTitle.
 */
package com.jalnetra.michat.feature.main.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.base.MainTabFragment;
import com.jalnetra.michat.feature.main.fragment.Nav1Fragment;
import com.jalnetra.michat.feature.main.model.MainTab;
import com.jalnetra.michat.feature.main.model.MainTabTexts;

import java.util.ArrayList;
import java.util.List;

import tunnel.net.AppSettings;

abstract class BaseMainTabAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final MainTab[] tabs;
    /**
     * Same length as tabs, and slot i holds the fragment for tabs[i]. A slot stays null if
     * creating or casting its fragment threw in the constructor.
     */
    private final MainTabFragment[] fragments;

    @Override
    public Fragment getItem(int position) {
        // Returns the instance built in the constructor instead of creating one, so the pager and
        // getFragment always see the same object.
        return getFragment(position);
    }


    BaseMainTabAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

        // tab 初始化
        List<MainTab> list = new ArrayList<>();
        for (MainTab mainTab : MainTab.values()) {
            // GROUP is checked only at construction. For example, with groups empty the array is
            // one shorter, and every tab after GROUP moves down one position.
            if (mainTab == MainTab.GROUP && !hasVisibleGroup()) {
                continue;
            }

            list.add(mainTab);
        }
        this.tabs = list.toArray(new MainTab[0]);

        // fragment 初始化
        this.fragments = new MainTabFragment[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            MainTab tab = tabs[i];

            try {
                // 1. 复用或创建
                MainTabFragment realFragment = null;
                // Fragments the manager already holds, such as ones restored after the activity is
                // recreated, are matched by exact class and the first match wins. The tab data is
                // then set on the instance the manager actually keeps.
                for (Fragment fragment : fm.getFragments()) {
                    if (fragment.getClass() == tab.clazz) {
                        realFragment = (MainTabFragment) fragment;
                        break;
                    }
                }
                if (realFragment == null) {
                    // Needs an accessible no-argument constructor. If it throws, the catch below
                    // leaves this slot null.
                    realFragment = tab.clazz.newInstance();
                }
                Log.e("tab_log", realFragment.getClass().getName() + " " + tab.clazz.getName() + " " + tab.layoutId);

                // 2. 初始化
                realFragment.setTabData(tab);
                // 3. 赋值
                fragments[i] = realFragment;
            } catch (Exception e) {
                // The failure is only printed, and the loop goes on with the next tab.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取当前页对应的 tab 数据
     */
    public MainTab getTab(int position) {
        // Out-of-range positions give null instead of throwing; getTabIconId and getPageTitle rely
        // on this.
        if (position >= 0 && position < tabs.length) {
            return tabs[position];
        }
        return null;
    }

    /**
     * 根据 tabIndex 找到 tab 在 Adapter 中的位置，找不到时返回 0
     */
    public int findTabPosition(int tabIndex) {
        // Linear search over the tabs kept. When nothing matches, for example a tabIndex belonging
        // to a GROUP tab that was left out, it falls back to position 0.
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].tabIndex == tabIndex) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 获取当前页对应的 iconId
     */
    public int getTabIconId(int position) {
        MainTab tab = getTab(position);
        // Gives 0 for a position outside the tab list.
        return tab == null ? 0 : tab.iconId;
    }

    public boolean hasVisibleGroup() {
        // Reads the static list shared with Nav1Fragment. The constructor uses it to decide
        // whether a GROUP tab exists.
        return Nav1Fragment.groups != null && Nav1Fragment.groups.size() > 0;
    }

    public int getTabCount() {
        return tabs.length;
    }

    public Context getContext() {
        return context;
    }

    public MainTabFragment getFragment(int position) {
        // Unlike getTab there is no bounds check, so an out-of-range position throws
        // ArrayIndexOutOfBoundsException.
        return fragments[position];
    }

    // [adapter]=============================================================================

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MainTab tab = getTab(position);
        if (tab == null) {
            return "";
        }

        // 浏览标签：有自定义标题时使用自定义标题
        if (tab == MainTab.BROWSER && MainTabTexts.hasBrowserTitle()) {
            // The custom title replaces the string resource only when MainTabTexts reports one is
            // set.
            return MainTabTexts.getBrowserTitle();
        }

        // 我的：底部标签显示用户名称
        if (tab.titleId == R.string.my_name && !TextUtils.isEmpty(AppSettings.current.getMyName())) {
            // The tab whose title resource is my_name shows the current user's name, once known,
            // instead of that string.
            return AppSettings.current.getMyName();
        }

        // Default case: the tab's title string resource, resolved through the context given to the
        // constructor.
        return getContext().getText(tab.titleId);
    }
}
