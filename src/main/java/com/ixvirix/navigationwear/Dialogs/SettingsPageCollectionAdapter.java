/*
 * Feeds a ViewPager2 with one SettingsPageFragment per installed watch type. The list is read
 * once, in the constructor, and each page learns its type through its arguments Bundle, which the
 * framework keeps when it recreates the fragment.
 */
package com.ixvirix.navigationwear.Dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.ixvirix.navigationwear.Settings;
import com.ixvirix.navigationwear.WatchConnectionManager;

import java.util.List;

/**
 * One SettingsPageFragment per installed watch manager, in the order the tabs are labelled in.
 */
public class SettingsPageCollectionAdapter extends FragmentStateAdapter {
    private final List<WatchConnectionManager.WatchType> managers;

    public SettingsPageCollectionAdapter(Fragment fragment, Context context) {
        super(fragment);
        managers = Settings.wcm.getInstalledWatchManagers(context);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new SettingsPageFragment();
        Bundle args = new Bundle();
        // The type goes in as the enum's ordinal rather than the enum itself. Positions run from
        // zero to getItemCount minus one, in list order.
        args.putInt(SettingsPageFragment.WATCH_TYPE, managers.get(position).ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return managers.size();
    }
}
