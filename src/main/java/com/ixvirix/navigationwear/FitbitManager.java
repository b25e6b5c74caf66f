package com.ixvirix.navigationwear;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.navigationparser.lib.Parsing.NavigationInfo;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class FitbitManager {
    private static final int FITBIT_PORT = 8887;
    private WebSocketServerImpl server = null;
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Set only by the server's onStart and cleared by unbindWatch, so binding counts as finished
     * only once the server has actually started.
     */
    private boolean isBound = false;

    /** AmazfitManager serves its watch through these three, the rest is shared. */
    WatchConnectionManager.FitbitState state() {
        return Settings.wcm.fitbitState;
    }

    WatchConnectionManager.WatchType watchType() {
        return WatchConnectionManager.WatchType.Fitbit;
    }

    int port() {
        return FITBIT_PORT;
    }

    boolean isBound() {
        return  (server != null && isBound);
    }

    /**
     * Returns early if the watch manager is missing or the server is already bound. The server is
     * started on the executor, so this returns before the port is open. A server from an earlier
     * attempt that has not reached onStart is kept rather than replaced.
     */
    void bindWatch(final Context context, boolean updateWatchIfRunning) {
        if(!state().isWatchManagerInstalled(context)){
            return;
        }
        if(isBound()) {
            // already bound
            return;
        }
        // The watch app counts as not alive until a client connects through onOpen.
        state().watchAppIsAlive = false;
        Settings.wcm.onStateUpdated(context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (server == null) {
                        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port());
                        server = new WebSocketServerImpl(context, address);
                        server.setReuseAddr(true);
                        server.start();
                    }
                } catch (Exception e) {
                    // Clearing the field lets the next bindWatch try again.
                    server = null;
                }
            }
        });
    }

    /**
     * Resets both fields so isBound() turns false and bindWatch can create a new server; the
     * context argument is not used.
     */
    void unbindWatch(Context context){
        try {
            if (server != null) {
                server.stop();
                server = null;
            }
            isBound = false;
        } catch (Exception e) {
            server = null;
        }
    }

    public class WebSocketServerImpl extends WebSocketServer {
        private final Context mContext;

        public WebSocketServerImpl(Context context, InetSocketAddress address) {
            super(address);
            this.mContext = context;
        }

        @Override
        public void onOpen(WebSocket ws, ClientHandshake handshake) {
            state().watchAppIsAlive = true;
            state().watchNames.clear();
            // The only published name is the watch type's enum name; onClose clears it again.
            state().watchNames.add(watchType().name());
            Settings.wcm.onStateUpdated(this.mContext);
            Settings.addUsage(this.mContext);
            System.out.println(ws + " connected");
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            state().watchAppIsAlive = false;
            state().watchNames.clear();
            Settings.wcm.onStateUpdated(this.mContext);
            System.out.println(ws + " disconnected");
        }

        @Override
        public void onMessage(WebSocket ws, String message) {
            if(message.equals("alive")){
                state().watchAppIsAlive = true;
            } else if(message.equals("dead")){
                state().watchAppIsAlive = false;
            }
            // Any other text leaves the flag unchanged but still triggers a state update.
            Settings.wcm.onStateUpdated(this.mContext);
        }

        @Override
        public void onMessage(WebSocket ws, ByteBuffer message) {
            System.out.println(ws + " : " + message);
        }

        @Override
        public void onError(WebSocket ws, Exception ex) {
            ex.printStackTrace();
            // No connection means the server itself failed, e.g. its port was taken, and has
            // stopped: the next bindWatch starts a new one.
            if (ws == null)
                server = null;
        }

        @Override
        public void onStart() {
            Log.i("navigationwear", watchType() + " server started at: " + getAddress().getHostString() + this.getPort());
            isBound = true;
            // The value left in force is 100, the connection-lost check interval in seconds used
            // by the WebSocket library.
            setConnectionLostTimeout(0);
            setConnectionLostTimeout(100);
        }

        public void send(byte[] message) {
            // broadcast delivers the same bytes to every open client.
            broadcast(message);
        }
    }

    void sendToWatch(byte[] data) {
        if(isBound()) {
            server.send(data);
        }
    }

    void sendToWatch(Context context, NavigationInfo navigationInfo) {
        byte[] timeAndDestination = Settings.getBytes(context, watchType(), navigationInfo, false);
        byte[] direction = navigationInfo.getDirectionBytes(context, true);
        byte[] png = navigationInfo.getPngBytes(context, Settings.get(watchType()).getDirectionColor(context));

        // Frame layout: time/destination bytes, then direction bytes, then the PNG length as a
        // 4-byte little-endian int, then the PNG. ByteBuffer writes big-endian, so reverseBytes
        // flips the order; a 300-byte PNG (0x0000012C) is written as 2C 01 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(timeAndDestination.length + direction.length + png.length + Integer.BYTES);
        buffer.put(timeAndDestination);
        buffer.put(direction);
        buffer.putInt(Integer.reverseBytes(png.length));
        buffer.put(png);

        // The capacity equals the sum of the parts, so the backing array is exactly filled.
        sendToWatch(buffer.array());
    }

    void onNavigationInfo(Context context, NavigationInfo navigationInfo) {
        if (!state().isWatchManagerInstalled(context)) {
            return;
        }
        // An unbound manager starts binding and this update is dropped; the first call after
        // onStart has run sends.
        if (!isBound()) {
            bindWatch(context, true);
            return;
        }
        if (isBound()) {
            sendToWatch(context, navigationInfo);
        }
    }

    void onNavigationInfoRemoved(final Context context) {
        // A single zero byte is sent, and nothing at all if the server is not bound. Unbinding
        // then waits 2000 ms on the main thread so the frame can go out before the server stops.
        sendToWatch(new byte[1]);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                unbindWatch(context);
            }
        }, 2000);
    }
}
