/*
 * Robolectric tests of the path from a navigation notification to a ConnectIQ watch: setUp resets
 * app state and the SDK, registers a connected watch that has the watch app, and starts the app;
 * each test then posts updates and reads the messages the watch recorded. A whole message is a
 * list of settings values, direction strings, image runs and a hash of those runs. The tests
 * expect unchanged fields to go out as null or empty until the watch sends "reset" or
 * "resetimage", a send fails, or navigation ends.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.navigationparser.lib.NotificationService;
import com.navigationparser.lib.Parsing.NavigationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GarminTest {
    private static final WatchConnectionManager.WatchType GARMIN = WatchConnectionManager.WatchType.Garmin;
    private Context context;
    private IQDevice watch;
    private NavigationFixture app;

    @Before
    public void setUp() throws Exception {
        // resetSdk runs here as well as after each test, since the known-device list is static and
        // would otherwise carry devices into the next test.
        context = NavigationFixture.reset();
        resetSdk();
        watch = NavigationFixture.garminWatch();
        app = NavigationFixture.startApp();
    }

    @After
    public void resetSdk() {
        ConnectIQ.knownDevices.clear();
        ConnectIQ.getInstance(null, ConnectIQ.IQConnectType.WIRELESS).shutdown(null);
    }

    private List<?> last() {
        return (List<?>) watch.received.get(watch.received.size() - 1);
    }

    private List<Integer> rle(NavigationInfo info) {
        // Builds runs at 85 by 85 pixels in the configured direction colour; these are the input
        // for the hash that a whole message is checked against.
        return info.getRleBytes(context, Settings.get(GARMIN).getDirectionColor(context), 85, 85);
    }

    /**
     * The runs at item 2 are left unchecked; item 3 must equal the hash of runs freshly built from
     * the current navigation info.
     */
    private void assertWholeMessage(List<?> message) {
        NavigationInfo info = NotificationService.navigationInfo;
        assertEquals(Settings.getValues(context, GARMIN, info, false), message.get(0));
        assertEquals(info.getDirectionStrings(context, true), message.get(1));
        assertEquals(Settings.getDataHash(rle(info)), message.get(3));
    }

    /** The watch is named, updates go out whole, unchanged ones not, reset resends, the end unbinds. */
    @Test
    public void navigationReachesTheGarminWatch() {
        ConnectIQ.setDeviceStatus(watch, IQDevice.IQDeviceStatus.CONNECTED);
        NavigationFixture.idle();
        assertTrue(Settings.wcm.getConnectedWatchNames().contains("Garmin Fenix"));

        app.navigate("300 m");
        assertWholeMessage(last());
        int sent = watch.received.size();
        app.navigate("300 m");
        assertEquals(sent, watch.received.size());
        // The watch's reset makes the next identical update go out again, whole.
        ConnectIQ.sendFromWatch(watch, "reset");
        app.navigate("300 m");
        assertEquals(sent + 1, watch.received.size());
        assertWholeMessage(last());

        app.endNavigation();
        assertEquals(Collections.singletonList("naviend"), last());
        sent = watch.received.size();
        app.navigate("300 m");
        assertEquals(sent, watch.received.size());
        app.navigate("300 m");
        assertWholeMessage(last());
    }

    /** A watch that connects after the bind is heard too, so its reset makes the next message whole. */
    @Test
    public void watchConnectingAfterTheBindIsHeard() {
        app.endNavigation();
        // This device is not connected when navigation starts, so its later connection has to be
        // picked up by the bind that is already running.
        watch = new IQDevice(2, "Venu", IQDevice.IQDeviceStatus.NOT_CONNECTED);
        watch.appIds.add("YOUR_CONNECTIQ_APP_ID");
        ConnectIQ.knownDevices.add(watch);
        app.navigate("300 m");
        ConnectIQ.setDeviceStatus(watch, IQDevice.IQDeviceStatus.CONNECTED);
        app.navigate("300 m");
        int sent = watch.received.size();
        ConnectIQ.sendFromWatch(watch, "reset");
        app.navigate("300 m");
        assertEquals(sent + 1, watch.received.size());
        assertWholeMessage(last());
    }

    /** Sends to a watch without the app fail; the 50th in a row shows the blocked line, a success clears it. */
    @Test
    public void watchWithoutTheAppEndsBlockedUntilASendSucceeds() {
        // Without the app id every send is expected to fail; the 49 distinct distances, 300 m down
        // to 252 m, stay below the blocking point, and 250 m is the 50th failure.
        watch.appIds.clear();
        for (int i = 0; i < 49; i++) {
            app.navigate((300 - i) + " m");
        }
        assertFalse(Settings.wcm.garminState.blockedGarminConnect);
        app.navigate("250 m");
        assertTrue(watch.received.isEmpty());
        LinearLayout lines = app.activity.findViewById(R.id.layout_watch_state);
        assertEquals(context.getString(R.string.state_garmin_blocked),
                ((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString());

        watch.appIds.add("YOUR_CONNECTIQ_APP_ID");
        // Once sends succeed again the blocked line is cleared, and the following update goes out
        // whole.
        app.navigate("240 m");
        app.navigate("230 m");
        assertWholeMessage(last());
        assertEquals(0, lines.getChildCount());
    }

    /** A changed distance sends only that position; "resetimage" brings the pixels along once. */
    @Test
    public void updatesCarryOnlyWhatChanged() {
        app.navigate("300 m");
        app.navigate("250 m");
        List<?> message = last();
        // Unchanged fields are null: 20 null settings values and null direction strings except the
        // distance at index 1, with no runs and an empty hash.
        assertEquals(Collections.nCopies(20, null), message.get(0));
        assertEquals(Arrays.asList(null, "250", null, null, null, null), message.get(1));
        assertEquals(Collections.emptyList(), message.get(2));
        assertEquals("", message.get(3));

        // After resetimage, the next message carries the runs and a hash even at an unchanged
        // distance; the 200 m update after it is back to no runs.
        ConnectIQ.sendFromWatch(watch, "resetimage");
        app.navigate("250 m");
        assertEquals(rle(NotificationService.navigationInfo), last().get(2));
        assertFalse(last().get(3).toString().isEmpty());
        app.navigate("200 m");
        assertEquals(Collections.emptyList(), last().get(2));
    }

    /** A message the watch did not get drops the cache, so the next one is whole again. */
    @Test
    public void failedMessageClearsTheCache() {
        app.navigate("300 m");
        // UNKNOWN makes the 250 m send fail; the repeat of 250 m is then expected to go out with
        // full values and direction strings.
        watch.setStatus(IQDevice.IQDeviceStatus.UNKNOWN);
        app.navigate("250 m");
        watch.setStatus(IQDevice.IQDeviceStatus.CONNECTED);
        int sent = watch.received.size();
        app.navigate("250 m");
        assertEquals(sent + 1, watch.received.size());
        NavigationInfo info = NotificationService.navigationInfo;
        assertEquals(Settings.getValues(context, GARMIN, info, false), last().get(0));
        assertEquals(info.getDirectionStrings(context, true), last().get(1));
    }
}
