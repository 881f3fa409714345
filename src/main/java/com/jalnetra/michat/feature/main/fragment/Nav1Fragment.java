package com.jalnetra.michat.feature.main.fragment;

import com.jalnetra.michat.feature.main.base.MainTabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The group tab, shown while the user has groups.
 */
public class Nav1Fragment extends MainTabFragment {

    /**
     * The user's groups; the main tabs include the group tab only when this is not empty.
     */
    public static List<Object> groups = new ArrayList<>();

    @Override
    protected void setupViews() {
    }
}
