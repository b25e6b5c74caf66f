/*
 * Robolectric tests of the Settings rules. They check the list of 20 values sent ahead of each
 * message and its little-endian byte form, how per-watch settings fall back to universal ones and
 * what turning premium off clears, the free-use countdown that non-premium watches see, and which
 * watch managers count as installed. The countdown test drives Settings.wcm directly with one
 * NavigationInfo and reads what a Garmin device received. ConnectIQ.knownDevices is static, so it
 * is cleared before and after each test.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.navigationparser.lib.Parsing.NavigationInfo;
import com.navigationparser.lib.Parsing.NotificationValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ixvirix.navigationwear.WatchConnectionManager.WatchType;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = NavigationFixture.reset();
        ConnectIQ.knownDevices.clear();
    }

    @After
    public void tearDown() {
        ConnectIQ.knownDevices.clear();
    }

    /** The 20 settings values, their little-endian bytes, and the departures/progress/colour branches. */
    @Test
    public void valuesFollowTransportModeProgressAndColourFormat() {
        Settings.WatchSettings fitbit = Settings.get(WatchType.Fitbit);
        fitbit.setPremium(context, true);
        fitbit.setLayout(context, 2);
        fitbit.setShowDepartures(context, true);
        fitbit.setDirectionColor(context, 0xFF123456);
        NavigationInfo info = new NavigationInfo();
        info.progress = 42;

        // The last argument changes the colour format: with false, 0xFF123456 (ARGB) is sent as
        // 0x123456FF, with the alpha byte moved to the lowest byte; with true it stays 0xFF123456.
        List<Integer> values = Settings.getValues(context, WatchType.Fitbit, info, false);
        assertEquals(Arrays.asList(1, 1, 0, 0, 0, 0, 0, 2, 0, -1, 1, 0, 0x123456FF), values.subList(0, 13));
        byte[] bytes = Settings.getBytes(context, WatchType.Fitbit, info, false);
        // 20 values of 4 bytes each give 80 bytes, and value i starts at byte i × 4.
        assertEquals(80, bytes.length);
        ByteBuffer little = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 20; i++) assertEquals((int) values.get(i), little.getInt(i * 4));
        // Value 12 starts at byte 48; 0x123456FF in little-endian order is FF 56 34 12.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x56, 0x34, 0x12}, Arrays.copyOfRange(bytes, 48, 52));

        info.isPublicTransport = true;
        fitbit.setShowProgress(context, true);
        values = Settings.getValues(context, WatchType.Fitbit, info, true);
        // Value 3 becomes 1 for public transport with departures shown, and value 9, -1 in the
        // first call, becomes the progress 42 once public transport and show-progress are both on.
        assertEquals(Arrays.asList(1, 42, 0xFF123456), Arrays.asList(values.get(3), values.get(9), values.get(12)));
        fitbit.setShowDepartures(context, false);
        fitbit.setShowDuration(context, true);
        // With departures off, value 3 goes back to 0 even with the duration shown.
        assertEquals(0, (int) Settings.getValues(context, WatchType.Fitbit, info, true).get(3));
    }

    /** Unset watch values follow universal; universal premium covers all watches but a watch's own false. */
    @Test
    public void watchSettingsFallBackToUniversalAndPremiumOffResetsDisplayOnly() {
        Settings.WatchSettings garmin = Settings.get(WatchType.Garmin);
        Settings.universal().setShowEta(context, true);
        Settings.universal().setVibrationMode(context, 2);
        // Nothing is stored for Garmin yet, so both reads return the universal values.
        assertTrue(garmin.getShowEta(context));
        assertEquals(2, garmin.getVibrationMode(context));
        garmin.setShowEta(context, false);
        // A watch's own false wins over the universal true.
        assertFalse(garmin.getShowEta(context));

        Settings.universal().setPremium(context, true);
        // Universal premium lists every watch type, in declaration order.
        assertEquals(Arrays.asList(WatchType.values()), Settings.getPremium(context));
        garmin.setLayout(context, 3);
        garmin.setDirectionColor(context, 0xFF00FF00);
        garmin.setVibrationMode(context, 0);
        garmin.setShowCurrentTime(context, false);
        garmin.setAutostart(context, false);
        garmin.setPremium(context, false);
        assertFalse(Settings.getPremium(context).contains(WatchType.Garmin));
        // Only Garmin's own false drops out; 5 types remain of the 6 listed above.
        assertEquals(5, Settings.getPremium(context).size());
        // Turning premium off cleared the display values: ETA again follows the universal true and
        // the layout reads 0. Vibration mode, current time and autostart keep the values set for
        // Garmin.
        assertTrue(garmin.getShowEta(context));
        assertEquals(0, garmin.getLayout(context));
        // With neither a Garmin nor a universal colour stored, the colour falls back to
        // almostwhite; once a universal colour is set, Garmin follows it.
        assertEquals(context.getColor(R.color.almostwhite), garmin.getDirectionColor(context));
        assertEquals(0, garmin.getVibrationMode(context));
        assertFalse(garmin.getShowCurrentTime(context));
        assertFalse(garmin.getAutostart(context));
        Settings.universal().setDirectionColor(context, 0xFF0000FF);
        assertEquals(0xFF0000FF, garmin.getDirectionColor(context));
    }

    /** Update 60 starts the countdown for non-premium watches only; the real info stays untouched. */
    @Test
    public void baggingLocksNonPremiumWatchesForACountdownThenReturns() {
        IQDevice watch = NavigationFixture.garminWatch();
        List<NavigationInfo> debugSeen = new ArrayList<>();
        // The debug listener records each NavigationInfo the manager handles, to show that the
        // caller's object reaches it and is never replaced.
        Settings.wcm.debug.setListener(new DebugManager.Listener() {
            @Override public void onNotificationValues(Context c, NotificationValues v) { }
            @Override public void onNavigationInfo(Context c, NavigationInfo i) { debugSeen.add(i); }
        });
        NavigationInfo info = new NavigationInfo();
        info.signs = "Turn right";
        info.distance = "300";

        List<String> shown = garminShows(watch, info, 71);
        List<String> expected = new ArrayList<>();
        for (int tick = 2; tick < 60; tick++) expected.add("Turn right 300");
        for (int left = 10; left >= 0; left--) expected.add("FREE " + left);
        expected.add("Turn right 300");
        // Entry k is update k + 1, and entry 0 is not checked. Updates 2 to 59 show the real text,
        // update 60 shows "FREE 10", update 70 shows "FREE 0", and update 71 shows the real text
        // again, 70 entries in all.
        assertEquals(expected, shown.subList(1, 71));
        assertEquals(71, debugSeen.size());
        for (NavigationInfo seen : debugSeen) assertSame(info, seen);
        assertEquals("Turn right", info.signs);
        // The countdown text reaches the watch without being written into info, whose signs and
        // distance stay as set.
        assertEquals("300", info.distance);

        Settings.universal().setPremium(context, true);
        // With universal premium, 70 further updates never show the countdown.
        assertFalse(garminShows(watch, info, 70).contains("FREE 10"));
    }

    /** Runs updates through the app and returns signs and distance as the watch shows them after each. */
    private List<String> garminShows(IQDevice watch, NavigationInfo info, int updates) {
        // Slot j keeps the last non-null value sent for part j, since a message may carry null for
        // a part; more than 6 parts would throw.
        String[] navigation = new String[6];
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < updates; i++) {
            int before = watch.received.size();
            Settings.wcm.onNavigationInfo(context, info);
            for (Object message : watch.received.subList(before, watch.received.size())) {
                // Each received message is a list whose element 1 is the list of navigation parts.
                List<?> parts = (List<?>) ((List<?>) message).get(1);
                for (int j = 0; j < parts.size(); j++) if (parts.get(j) != null) navigation[j] = (String) parts.get(j);
            }
            // Slots 0 and 1, signs and distance, are read; before any message arrives they read
            // "null null".
            shown.add(navigation[0] + " " + navigation[1]);
        }
        return shown;
    }

    /** Samsung needs manager plus a Tizen plugin, a Wear OS plugin counts for WearOS, disabled apps don't count. */
    @Test
    public void installedWatchManagersNeedPluginsAndEnabledApps() {
        WatchConnectionManager wcm = Settings.wcm;
        AppStart.installApp(Settings.SAMSUNG_APP_PACKAGE);
        // The Samsung manager alone counts for no type.
        assertEquals(Arrays.asList(), wcm.getInstalledWatchManagers(context));
        AppStart.installApp(Settings.SAMSUNG_WATCH4_PLUGIN_PACKAGE);
        // The Watch4 plugin makes the manager count as WearOS; adding the Active2 plugin adds
        // Samsung, listed before WearOS.
        assertEquals(Arrays.asList(WatchType.WearOS), wcm.getInstalledWatchManagers(context));
        AppStart.installApp(Settings.SAMSUNG_ACTIVE2_PLUGIN_PACKAGE);
        assertEquals(Arrays.asList(WatchType.Samsung, WatchType.WearOS), wcm.getInstalledWatchManagers(context));

        AppStart.installApp(Settings.GARMIN_APP_PACKAGE);
        assertTrue(wcm.getInstalledWatchManagers(context).contains(WatchType.Garmin));
        context.getPackageManager().setApplicationEnabledSetting(Settings.GARMIN_APP_PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // A disabled Garmin app no longer counts, although it is still installed.
        assertFalse(wcm.getInstalledWatchManagers(context).contains(WatchType.Garmin));
    }
}
