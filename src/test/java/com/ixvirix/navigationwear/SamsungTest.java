/*
 * Robolectric tests of navigation to a Samsung watch over the accessory SDK. Each test starts with
 * the Samsung manager and watch plugin packages installed and one peer agent already in
 * SAAgentV2's static connected list, then starts the app. Tests drive updates through app.navigate
 * and endNavigation and compare the frames the peer received with a frame rebuilt from the current
 * navigation info. Other tests disconnect and connect peers and read the watch and state lines the
 * main screen shows.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.navigationparser.lib.NotificationService;
import com.navigationparser.lib.Parsing.NavigationInfo;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SamsungTest {
    private Context context;
    private SAPeerAgent watch;
    private NavigationFixture app;

    @Before
    public void setUp() throws Exception {
        // The resets come first and startApp comes last, so the app starts with both packages
        // installed and the peer already connected.
        context = NavigationFixture.reset();
        SAAgentV2.reset();
        AppStart.installApp(Settings.SAMSUNG_APP_PACKAGE);
        AppStart.installApp(Settings.SAMSUNG_WATCH_PLUGIN_PACKAGE);
        watch = new SAPeerAgent("peer-1", "SM-R800", "NavigationWear");
        SAAgentV2.connectedPeers.add(watch);
        app = NavigationFixture.startApp();
    }

    @After
    public void tearDown() {
        // SAAgentV2 keeps its peers in static state, so clearing it here keeps this test's peers
        // out of the next test.
        SAAgentV2.reset();
    }

    /**
     * Concatenates settings bytes, direction bytes and a bitmap drawn in Samsung's direction
     * colour, in that order, from the latest info in NotificationService; assertArrayEquals passes
     * only if the app sends the same parts in the same order.
     */
    private byte[] expectedMessage() throws Exception {
        NavigationInfo info = NotificationService.navigationInfo;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Settings.getBytes(context, WatchConnectionManager.WatchType.Samsung, info, false));
        out.write(info.getDirectionBytes(context, false));
        out.write(info.getBitmapBytes(context, Settings.get(WatchConnectionManager.WatchType.Samsung).getDirectionColor(context)));
        return out.toByteArray();
    }

    /** The main screen's state lines, as text. */
    private String stateLines() {
        // Joins each child's text with no separator, so two lines "A" and "B" read "AB" and an
        // empty layout reads ""; each child must be a TextView or the cast throws.
        LinearLayout lines = app.activity.findViewById(R.id.layout_watch_state);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.getChildCount(); i++) {
            text.append(((TextView) lines.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private String watchesLine() {
        return ((TextView) app.activity.findViewById(R.id.text_watches)).getText().toString();
    }

    /**
     * Throws IndexOutOfBoundsException if the peer has received nothing yet.
     */
    private byte[] last() {
        return watch.received.get(watch.received.size() - 1);
    }

    /** Start binds and finds the watch, updates reach it, the end sends 0 and unbinds, the next one binds. */
    @Test
    public void navigationReachesTheGalaxyWatch() throws Exception {
        assertTrue(Settings.wcm.getConnectedWatchNames().contains("Samsung Galaxy Watch"));
        app.navigate("300 m");
        assertArrayEquals(expectedMessage(), last());

        app.endNavigation();
        // The end of navigation reaches the watch as a single zero byte.
        assertArrayEquals(new byte[1], last());
        // The first update after the end sends nothing (the count stays the same); only the
        // second, 200 m, reaches the watch.
        int sent = watch.received.size();
        app.navigate("250 m");
        assertEquals(sent, watch.received.size());
        app.navigate("200 m");
        assertArrayEquals(expectedMessage(), last());
    }

    /** "back" from the watch unbinds on the next update and stops sending until the navigation ends. */
    @Test
    public void backFromTheWatchStopsSendingUntilTheNextNavigation() throws Exception {
        app.navigate("300 m");
        // The count is taken after "back", so the two later updates must add nothing.
        watch.sendToPhone("back");
        int sent = watch.received.size();
        app.navigate("250 m");
        app.navigate("200 m");
        assertEquals(sent, watch.received.size());

        app.endNavigation();
        app.navigate("150 m");
        app.navigate("100 m");
        // After the end, the 150 m and 100 m updates send again, and the last frame matches the
        // 100 m info.
        assertArrayEquals(expectedMessage(), last());
    }

    /** A watch that leaves or connects after the start is dropped or listed with no navigation update. */
    @Test
    public void watchLeavingAndConnectingUpdatesTheScreen() {
        SAAgentV2.disconnect(watch);
        // Idling runs the work queued by the disconnect before the screen is read.
        NavigationFixture.idle();
        assertEquals(context.getString(R.string.no_watch_connected), watchesLine());
        assertEquals(context.getString(R.string.state_no_watch, "Samsung"), stateLines());

        SAAgentV2.connect(watch);
        NavigationFixture.idle();
        assertEquals(context.getString(R.string.connected_watches, "Samsung Galaxy Watch"), watchesLine());
        // With a watch that has the app connected, the state layout shows no lines at all.
        assertEquals("", stateLines());
    }

    /** A watch that answers only the second agent counts as found with its app; one that answers neither lacks the app. */
    @Test
    public void samsungLineCountsEitherAgent() {
        SAAgentV2.disconnect(watch);
        // This peer offers only "NavigationWear2", yet the screen lists it as connected and shows
        // no state lines.
        SAPeerAgent second = new SAPeerAgent("peer-2", "SM-R500", "NavigationWear2");
        SAAgentV2.connect(second);
        NavigationFixture.idle();
        assertEquals(context.getString(R.string.connected_watches, "Samsung Galaxy Watch Active"), watchesLine());
        assertEquals("", stateLines());

        SAAgentV2.disconnect(second);
        SAAgentV2.connect(new SAPeerAgent("peer-3", "SM-R500", "OtherApp"));
        NavigationFixture.idle();
        // The no-app state line is followed by the install text, which is removed before
        // comparing.
        assertEquals(context.getString(R.string.state_no_app, "Samsung"), stateLines().replace(context.getString(R.string.install), ""));
    }
}
