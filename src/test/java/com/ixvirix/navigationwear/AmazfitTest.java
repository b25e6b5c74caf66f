/*
 * Runs the loopback WebSocket server end to end under Robolectric. A java-websocket client plays
 * the companion on the watch port and collects each binary frame in a queue. The test then checks
 * the byte layout of one update and the shutdown that follows the end of navigation.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.navigationparser.lib.NotificationService;
import com.navigationparser.lib.Parsing.NavigationInfo;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AmazfitTest {
    private Context context;
    /**
     * Filled on the client's socket thread and drained with poll timeouts on the test thread; a
     * blocking queue does that hand-over and keeps frames in arrival order.
     */
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        context = NavigationFixture.reset();
    }

    @After
    public void tearDown() {
        // Unbinds after each test so the shared Settings.wcm state and any open server do not
        // carry into the next test.
        Settings.wcm.unbindWatch(context);
    }

    private static boolean listening(int port) {
        // A plain TCP connect that succeeds shows the port is listening; try-with-resources closes
        // the socket at once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 50 times with 100 ms sleeps, about five seconds, then asserts once more so a
        // timeout fails with the given message.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private WebSocketClient companion() throws Exception {
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + AmazfitManager.AMAZFIT_PORT)) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { }
            @Override public void onMessage(ByteBuffer bytes) {
                byte[] b = new byte[bytes.remaining()];
                bytes.get(b);
                received.add(b);
            }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        // connectBlocking returns false if the handshake does not finish within five seconds, so
        // the test fails here rather than at a later poll.
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        return client;
    }

    /** The Zepp companion connects on the Amazfit port, gets each update's bytes, and the end stops the server. */
    @Test
    public void amazfitCompanionGetsNavigationBytesUntilTheEnd() throws Exception {
        AppStart.installApp(Settings.AMAZFIT_APP_PACKAGE);
        NavigationFixture app = NavigationFixture.startApp();
        app.navigate("300 m");
        await("server on " + AmazfitManager.AMAZFIT_PORT, () -> listening(AmazfitManager.AMAZFIT_PORT));

        WebSocketClient client = companion();
        await("Amazfit connected", () -> Settings.wcm.getConnectedWatchNames().equals(Arrays.asList("Amazfit")));
        app.navigate("250 m");
        // One update frame is expected to hold 80 settings bytes, then the direction bytes, then a
        // little-endian int length, then exactly that many image bytes up to the frame's end.
        byte[] bytes = received.poll(5, TimeUnit.SECONDS);
        NavigationInfo info = NotificationService.navigationInfo;
        byte[] settings = Settings.getBytes(context, WatchConnectionManager.WatchType.Amazfit, info, false);
        byte[] directions = info.getDirectionBytes(context, true);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(80, settings.length);
        assertArrayEquals(settings, Arrays.copyOfRange(bytes, 0, 80));
        assertArrayEquals(directions, Arrays.copyOfRange(bytes, 80, 80 + directions.length));
        buffer.position(80 + directions.length);
        int png = buffer.getInt();
        assertEquals(bytes.length, buffer.position() + png);
        // Byte 1 of the image is the 'P' of the PNG signature.
        assertEquals('P', bytes[buffer.position() + 1]);

        app.endNavigation();
        // The end of navigation arrives as a one-byte frame holding zero. The main looper is then
        // run three seconds ahead so that delayed work posted there gets to run before the close
        // is awaited.
        assertArrayEquals(new byte[1], received.poll(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("client closed", client::isClosed);
        assertFalse(listening(AmazfitManager.AMAZFIT_PORT));
        await("name removed", () -> Settings.wcm.getConnectedWatchNames().isEmpty());
    }
}
