/*
 * Robolectric tests of the path to a Wear Engine watch: setUp resets app and HiWear state,
 * installs the companion package, bonds one connected device that has the watch app, and starts
 * the app. Nothing reaches the watch until the permission line's button is clicked, so each test
 * first runs grantPermissions. Messages are the raw byte arrays the device recorded, compared
 * against a layout rebuilt from the current navigation info.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;
import com.navigationparser.lib.NotificationService;
import com.navigationparser.lib.Parsing.NavigationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HuaweiTest {
    private Context context;
    private Device watch;
    private NavigationFixture app;

    @Before
    public void setUp() throws Exception {
        context = NavigationFixture.reset();
        HiWear.reset();
        AppStart.installApp(Settings.HUAWEI_APP_PACKAGE);
        watch = new Device("HUAWEI WATCH GT 4", true);
        watch.installedApps.add("com.ixvirix.navigationwear.watch");
        HiWear.bondedDevices.add(watch);
        app = NavigationFixture.startApp();
    }

    @After
    public void tearDown() {
        // HiWear is cleared after each test as well as before, since its bonded devices are held
        // statically.
        HiWear.reset();
    }

    private String last() {
        return new String(watch.received.get(watch.received.size() - 1), StandardCharsets.UTF_8);
    }

    /**
     * Rebuilds the expected payload: the settings bytes, then each direction string as a
     * big-endian int byte count from writeInt followed by its UTF-8 bytes, then the direction
     * image as PNG in the configured colour.
     */
    private byte[] expectedMessage() throws Exception {
        NavigationInfo info = NotificationService.navigationInfo;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(Settings.getBytes(context, WatchConnectionManager.WatchType.Huawei, info, false));
        for (String s : info.getDirectionStrings(context, true)) {
            byte[] text = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(text.length);
            out.write(text);
        }
        out.write(info.getPngBytes(context, Settings.get(WatchConnectionManager.WatchType.Huawei).getDirectionColor(context)));
        return bytes.toByteArray();
    }

    /**
     * The first update leaves permissions ungranted and shows the permissions text as the first
     * state line, with its button second; clicking and idling lets the grant finish before the
     * test goes on.
     */
    private void grantPermissions() {
        app.navigate("300 m");
        assertFalse(Settings.wcm.huaweiState.permissionsGranted);
        LinearLayout lines = app.activity.findViewById(R.id.layout_watch_state);
        assertEquals(context.getString(R.string.state_permissions), ((TextView) lines.getChildAt(0)).getText().toString());
        ((Button) lines.getChildAt(1)).performClick();
        NavigationFixture.idle();
    }

    /** The grant button lets the chain bind; updates reach the watch; the end sends "exit" and unbinds. */
    @Test
    public void navigationReachesTheHuaweiWatchAfterTheGrant() throws Exception {
        grantPermissions();
        assertTrue(Settings.wcm.getConnectedWatchNames().contains("HUAWEI WATCH GT 4"));
        app.navigate("250 m");
        // The first send after the grant is expected to be "start", followed by the full payload.
        assertEquals("start", new String(watch.received.get(watch.received.size() - 2), StandardCharsets.UTF_8));
        assertArrayEquals(expectedMessage(), watch.received.get(watch.received.size() - 1));

        app.endNavigation();
        assertEquals("exit", last());
        // After "exit", one update is expected to send nothing; the next one carries the full
        // payload again.
        int sent = watch.received.size();
        app.navigate("200 m");
        assertEquals(sent, watch.received.size());
        app.navigate("150 m");
        assertArrayEquals(expectedMessage(), watch.received.get(watch.received.size() - 1));
    }

    /** A Wear Engine disconnect shows its line and drops the name; a reconnect lists the watch again. */
    @Test
    public void wearEngineDisconnectAndReconnectReachTheScreen() {
        grantPermissions();
        LinearLayout lines = app.activity.findViewById(R.id.layout_watch_state);
        // Losing the Wear Engine connection is expected to show its line first and empty the
        // connected names; reconnecting clears every state line.
        HiWear.setWearEngineConnected(false);
        NavigationFixture.idle();
        assertEquals(context.getString(R.string.state_wear_engine), ((TextView) lines.getChildAt(0)).getText().toString());
        assertTrue(Settings.wcm.getConnectedWatchNames().isEmpty());

        HiWear.setWearEngineConnected(true);
        NavigationFixture.idle();
        assertEquals(0, lines.getChildCount());
        assertTrue(Settings.wcm.getConnectedWatchNames().contains("HUAWEI WATCH GT 4"));
    }

    /** "dead" from the watch during navigation unbinds on the next update and stops sending. */
    @Test
    public void deadFromTheWatchStopsSending() {
        grantPermissions();
        app.navigate("250 m");
        watch.sendFromWatch("dead");
        // The count is taken after "dead", and neither of the following updates may add to it.
        int sent = watch.received.size();
        app.navigate("200 m");
        app.navigate("150 m");
        assertEquals(sent, watch.received.size());
    }
}
