package com.jalnetra.michat.feature.main;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.adapter.MainTabPagerAdapter;
import com.jalnetra.michat.feature.main.model.MainTab;
import com.jalnetra.michat.feature.main.model.MainTabTexts;
import com.jalnetra.michat.widget.PagerSlidingTabStrip;

import tunnel.net.AppSettings;

/**
 * The main screen: the tab pages over the tab strip.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private MainTabPagerAdapter adapter;
    private boolean browserActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.vp_main);
        tabStrip = findViewById(R.id.tab_strip);
        adapter = new MainTabPagerAdapter(getSupportFragmentManager(), viewPager, this);
        tabStrip.setTabSelectListener(adapter);
        tabStrip.setTabStateListener(adapter);
        tabStrip.setViewPager(viewPager);
        showTabIcons();
    }

    /**
     * The browser tab is on screen (true) or was left (false).
     */
    public void setBrowserActive(boolean active) {
        browserActive = active;
    }

    /**
     * Shows the applet's icon on the browser tab.
     */
    public void setBrowserIcon(String url) {
        ImageView icon = tabStrip.getTabIcon(adapter.findTabPosition(MainTab.BROWSER.tabIndex));
        if (icon != null && !isDestroyed()) {
            Glide.with(this).load(url).placeholder(MainTab.BROWSER.iconId).into(icon);
        }
    }

    /**
     * Titles the browser tab with the applet's name.
     */
    public void setBrowserName(String name) {
        MainTabTexts.setBrowserTitle(name);
        tabStrip.notifyDataSetChanged();
    }

    /**
     * Titles the "me" tab with the signed-in user's name.
     */
    public void setMyName(String name) {
        AppSettings.current.setMyName(name);
        tabStrip.notifyDataSetChanged();
    }

    /**
     * Leaves the browser: to the first other tab, or out of the app when it is the only tab.
     */
    public void closeBrowser() {
        int browser = adapter.findTabPosition(MainTab.BROWSER.tabIndex);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (i != browser) {
                viewPager.setCurrentItem(i, false);
                return;
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (browserActive) {
            closeBrowser();
            return;
        }
        super.onBackPressed();
    }

    private void showTabIcons() {
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView icon = tabStrip.getTabIcon(i);
            if (icon != null) {
                icon.setImageResource(adapter.getTabIconId(i));
            }
        }
    }
}
