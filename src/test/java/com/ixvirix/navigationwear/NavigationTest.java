/*
 * Robolectric tests of notification parsing and of the byte and run formats that NavigationInfo
 * builds for watches. Tests that start the app install a debug listener on Settings.wcm that
 * records each NavigationInfo handed on for the watches, so parsing can be checked without a
 * watch. The format tests build NavigationInfo objects directly and need no app.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.navigationparser.lib.NotificationService;
import com.navigationparser.lib.Parsing.NavigationInfo;
import com.navigationparser.lib.Parsing.NotificationValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private Context context;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<NavigationInfo> reached = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = NavigationFixture.reset();
        ConnectIQ.knownDevices.clear();
    }

    /**
     * Only navigation info handed on for watches is recorded; raw notification values are ignored.
     */
    private void recordWhatReachesWatches() {
        Settings.wcm.debug.setListener(new DebugManager.Listener() {
            @Override
            public void onNotificationValues(Context c, NotificationValues values) {
            }

            @Override
            public void onNavigationInfo(Context c, NavigationInfo info) {
                reached.add(info);
            }
        });
    }

    /** A Maps notification is parsed, sent to a Garmin watch, and its removal ends navigation there. */
    @Test
    public void mapsNotificationReachesTheWatchAndItsRemovalEndsNavigation() {
        IQDevice watch = NavigationFixture.garminWatch();
        NavigationFixture app = NavigationFixture.startApp();
        recordWhatReachesWatches();

        app.navigate("300 m");
        assertEquals(1, reached.size());
        // The first update is the watch's first message: four items, 20 settings values and six
        // direction strings, with the distance split into number and unit.
        List<?> message = (List<?>) watch.received.get(0);
        assertEquals(4, message.size());
        assertEquals(20, ((List<?>) message.get(0)).size());
        assertEquals(Arrays.asList("Turn right onto Main St", "300", "m", "10:42", "5.2 km", "12 min"), message.get(1));

        app.endNavigation();
        assertEquals(Arrays.asList("naviend"), watch.received.get(watch.received.size() - 1));
        assertNull(NotificationService.navigationInfo);
    }

    /** A "Departs" part marks public transport and its time replaces the duration; the rest keeps its form. */
    @Test
    public void departureMarksPublicTransportAndBecomesTheDuration() {
        NavigationFixture app = NavigationFixture.startApp();
        recordWhatReachesWatches();
        // The sub-text parts are split on the bullet: "Departs 10:30" marks public transport and
        // is expected in the duration slot, "11:05 ETA" gives the ETA, and the length stays empty.
        app.service.onNotificationPosted(NavigationFixture.mapsNotification("1.5 km", "Take bus 12", "25 min \u2022 Departs 10:30 \u2022 11:05 ETA"));
        NavigationInfo info = reached.get(0);
        assertTrue(info.isPublicTransport);
        assertEquals(Arrays.asList("Take bus 12", "1.5", "km", "11:05", "", "10:30"), info.getDirectionStrings(context, true));
        assertEquals(25, info.progress);

        app.navigate("300 m");
        assertFalse(reached.get(1).isPublicTransport);
    }

    /** Only Maps notifications with an instruction start navigation; others are ignored or only recorded. */
    @Test
    public void otherPackagesAndMapsNotificationsWithoutInstructionDoNotNavigate() {
        NavigationFixture app = NavigationFixture.startApp();
        recordWhatReachesWatches();
        StatusBarNotification maps = NavigationFixture.mapsNotification("300 m", "Turn left", "5 min");
        // The same notification under another package is expected to be dropped before any values
        // are recorded.
        app.service.onNotificationPosted(new StatusBarNotification("com.waze", "com.waze", 1, null, Process.myUid(), 0, 0,
                maps.getNotification(), Process.myUserHandle(), 0));
        assertNull(NotificationService.notificationValues);

        // With empty text, values are recorded, as their JSON shows, but no navigation info is
        // built and nothing reaches the listener.
        app.service.onNotificationPosted(NavigationFixture.mapsNotification("Maps is running", "", ""));
        assertTrue(NotificationService.notificationValues.toJson().contains("Maps is running"));
        assertNull(NotificationService.navigationInfo);
        assertTrue(reached.isEmpty());
    }

    /** Direction bytes: each string's UTF-8 length as a little-endian int, then its bytes, in the strings' order. */
    @Test
    public void directionBytesPrefixEachStringWithItsLittleEndianByteCount() {
        NavigationInfo info = new NavigationInfo();
        info.signs = "Stra\u00dfe";
        info.distance = "300";
        info.units = "m";
        info.eta = null;
        ByteBuffer buffer = ByteBuffer.wrap(info.getDirectionBytes(context, false)).order(ByteOrder.LITTLE_ENDIAN);
        List<String> strings = new ArrayList<>();
        while (buffer.hasRemaining()) {
            // Reads each little-endian length and then that many UTF-8 bytes, until the buffer is
            // used up.
            byte[] b = new byte[buffer.getInt()];
            buffer.get(b);
            strings.add(new String(b, StandardCharsets.UTF_8));
        }
        // With false, distance and units come joined as one string, followed by three empty
        // strings.
        assertEquals(Arrays.asList("Stra\u00dfe", "300 m", "", "", ""), strings);
        // With true there are six strings: six 4-byte lengths, 7 bytes for Straße since ß takes
        // two bytes in UTF-8, 3 for 300 and 1 for m.
        assertEquals(6 * 4 + 7 + 3 + 1, info.getDirectionBytes(context, true).length);
    }

    /** RLE runs cover all w*h pixels of the scaled arrow, tinted to the colour keeping alpha; edge cases too. */
    @Test
    public void rleRunsCoverTheScaledTintedArrow() {
        NavigationInfo info = new NavigationInfo();
        // Without a bitmap, the result is one run of all 3 × 4 = 12 pixels in colour 0.
        assertEquals(Arrays.asList(12, 0), info.getRleBytes(context, Color.RED, 3, 4));
        info.bitmap = NavigationFixture.arrow();
        assertTrue(info.getRleBytes(context, Color.RED, 0, 4).isEmpty());
        // The colour's alpha is 0; runs are pairs of count and colour, expected to take alpha from
        // the arrow, so each colour is either 0 or RGB 112233 with non-zero alpha.
        List<Integer> runs = info.getRleBytes(context, 0x00112233, 8, 6);
        int pixels = 0;
        for (int i = 0; i < runs.size(); i += 2) {
            pixels += runs.get(i);
            int colour = runs.get(i + 1);
            assertTrue(Integer.toHexString(colour), colour == 0 || (colour & 0xFFFFFF) == 0x112233 && colour >>> 24 > 0);
        }
        // The counts cover all 8 × 6 = 48 pixels; the first colour is opaque, from the arrow's
        // upper half, and the last is 0, from its transparent lower half.
        assertEquals(48, pixels);
        assertEquals(0xFF112233, (int) runs.get(1));
        assertEquals(0, (int) runs.get(runs.size() - 1));
    }
}
