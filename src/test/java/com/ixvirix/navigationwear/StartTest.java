/*
 * Checks that a start with the Fitbit and Garmin manager packages installed shows one tab for
 * each, labelled in that order.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        NavigationFixture.reset();
    }

    @Test
    public void startShowsTheSettingsPagerWithATabPerWatchManager() {
        AppStart.installApp(Settings.FITBIT_APP_PACKAGE);
        AppStart.installApp(Settings.GARMIN_APP_PACKAGE);
        NavigationFixture app = NavigationFixture.startApp();
        TabLayout tabs = app.activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Fitbit", tabs.getTabAt(0).getText().toString());
        assertEquals("Garmin", tabs.getTabAt(1).getText().toString());
        // The start also leaves the fixture with a service.
        assertNotNull(app.service);
    }
}
