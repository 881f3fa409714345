package com.jalnetra.michat.feature.main.base;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.BarUtils;
import com.jalnetra.michat.feature.main.model.MainTab;

/**
 * A fragment living in a main tab: it keeps its tab and hears the tab's enter, leave, select and
 * reselect.
 */
public abstract class BaseTabFragment extends Fragment {

    private MainTab tabData;

    public MainTab getTabData() {
        return tabData;
    }

    public void setTabData(MainTab tabData) {
        this.tabData = tabData;
    }

    /**
     * The tab became the active one (true) or stopped being it; nothing to do here.
     */
    protected void setTabActive(boolean active) {
    }

    /**
     * The page became the current one.
     *
     * @param previousPosition the page left, -1 for the first page shown
     * @param dragged          the user swiped to it
     */
    public void onTabEnter(int previousPosition, boolean dragged) {
    }

    public void onTabLeave() {
        setTabActive(false);
    }

    public void onTabSelected() {
    }

    public void onTabReselected() {
    }

    /**
     * Makes the status bar placeholder as tall as the system status bar.
     */
    protected void initStatusBar(ViewGroup statusBar) {
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        params.height = BarUtils.getStatusBarHeight();
        statusBar.setLayoutParams(params);
    }
}
