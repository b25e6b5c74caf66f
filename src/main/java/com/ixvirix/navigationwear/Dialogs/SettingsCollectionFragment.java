/*
 * Shows the settings pages in a ViewPager2 backed by SettingsPageCollectionAdapter, with a
 * TabLayout that names each page by watch type. The list of installed watch managers sets the
 * offscreen page limit, decides whether tabs appear, and gives tab n the title of its n-th entry.
 * When there are zero or one managers, the tabs are hidden and the mediator is never attached.
 */
package com.ixvirix.navigationwear.Dialogs;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ixvirix.navigationwear.R;
import com.ixvirix.navigationwear.Settings;
import com.ixvirix.navigationwear.WatchConnectionManager;

import java.util.List;

public class SettingsCollectionFragment extends Fragment {

    ViewPager2 viewPager;
    SettingsPageCollectionAdapter settingsPageCollectionAdapter;

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_swipe, container, false);
    }

    /**
     * Converts using the system display density and truncates the result; at density 2.0, 10 dp
     * gives 20 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        final List<WatchConnectionManager.WatchType> managers = Settings.wcm.getInstalledWatchManagers(getContext());

        settingsPageCollectionAdapter = new SettingsPageCollectionAdapter(this, getContext());
        viewPager = view.findViewById(R.id.pager);
        // Keeps every page alive at once; an empty list falls back to the default constant,
        // because ViewPager2 rejects a limit of 0.
        viewPager.setOffscreenPageLimit(managers.isEmpty() ? ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT : managers.size());
        viewPager.setAdapter(settingsPageCollectionAdapter);
        // Adds a 10 dp gap between pages while swiping.
        viewPager.setPageTransformer(new MarginPageTransformer(dpToPx(10)));

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        if (managers.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
            return;
        }
        new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        // The position indexes the same list read above, so the tab titles follow
                        // its order.
                        switch (managers.get(position)) {
                            case Samsung: tab.setText(getString(R.string.samsung)); break;
                            case Fitbit:  tab.setText(getString(R.string.fitbit)); break;
                            case Amazfit: tab.setText(getString(R.string.amazfit)); break;
                            case Garmin:  tab.setText(getString(R.string.garmin)); break;
                            case Huawei:  tab.setText(getString(R.string.huawei)); break;
                            case WearOS:
                                // A WearOS entry is titled WearOS when either the Tizen watch
                                // manager or the pure Wear OS manager is installed, and Samsung
                                // otherwise.
                                if (WatchConnectionManager.SamsungState.isTizenWatchManagerInstalled(getContext()) ||
                                        Settings.wcm.wearosState.isPureWatchManagerInstalled(getContext())) {
                                    tab.setText(getString(R.string.wearos));
                                } else {
                                    tab.setText(getString(R.string.samsung));
                                }
                                break;
                            // Any other type leaves the tab without a title.
                            default: break;
                        }
                    }
                }).attach();
    }





}
