/*
 * Inflates each main tab page from the MainTab set on it: the tab's layoutId when present.
 * Otherwise Nav1Fragment gets fragment_find and any other subclass gets the parent's default view.
 * Once the activity is created it calls setupViews, where subclasses look up their views in that
 * layout.
 */
package com.jalnetra.michat.feature.main.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.fragment.Nav1Fragment;
import com.jalnetra.michat.feature.main.model.MainTab;

public abstract class MainTabFragment extends BaseTabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取当前 fragment 绑定的 tab 对象
        MainTab mainTab = getTabData();
        // Tab data may be missing when the fragment did not get it through setTabData. A fixed
        // fallback layout is then used.
        if (mainTab == null) {
            Log.e("tab_log", "tabData=====>" + this.getClass().getName());
            if (this instanceof Nav1Fragment) {
                // 使用我们自定义的布局文件
                return inflater.inflate(R.layout.fragment_find, container, false);
            } else {
                // 使用父类提供的默认布局
                return super.onCreateView(inflater, container, savedInstanceState);
            }
        } else {
            // 使用我们自定义的布局文件
            return inflater.inflate(mainTab.layoutId, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so subclasses can rely on getView() holding the inflated layout
        // inside setupViews.
        setupViews();
    }

    protected abstract void setupViews();

}
