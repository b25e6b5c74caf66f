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
    private WebSocketServerImpl server = null;
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    private boolean isBound = false;

    boolean isBound() {
        return  (server != null && isBound);
    }

    void bindWatch(final Context context, boolean updateWatchIfRunning) {
        if(!Settings.wcm.fitbitState.isWatchManagerInstalled(context)){
            return;
        }
        if(isBound()) {
            // already bound
            return;
        }
        Settings.wcm.fitbitState.watchAppIsAlive = false;
        Settings.wcm.onStateUpdated(context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (server == null) {
                        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 8887);
                        server = new WebSocketServerImpl(context, address);
                        server.setReuseAddr(true);
                        server.start();
                    }
                } catch (Exception e) {
                    server = null;
                }
            }
        });
    }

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
            Settings.wcm.fitbitState.watchAppIsAlive = true;
            Settings.wcm.fitbitState.watchNames.clear();
            Settings.wcm.fitbitState.watchNames.add("Fitbit");
            Settings.wcm.onStateUpdated(this.mContext);
            Settings.addUsage(this.mContext);
            System.out.println(ws + " connected");
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            Settings.wcm.fitbitState.watchAppIsAlive = false;
            Settings.wcm.fitbitState.watchNames.clear();
            Settings.wcm.onStateUpdated(this.mContext);
            System.out.println(ws + " disconnected");
        }

        @Override
        public void onMessage(WebSocket ws, String message) {
            if(message.equals("alive")){
                Settings.wcm.fitbitState.watchAppIsAlive = true;
            } else if(message.equals("dead")){
                Settings.wcm.fitbitState.watchAppIsAlive = false;
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteBuffer message) {
            System.out.println(ws + " : " + message);
        }

        @Override
        public void onError(WebSocket ws, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {
            Log.i("navigationwear", "Fitbit server started at: " + getAddress().getHostString() + this.getPort());
            isBound = true;
            setConnectionLostTimeout(0);
            setConnectionLostTimeout(100);
        }

        public void send(byte[] message) {
            broadcast(message);
        }
    }

    void sendToWatch(byte[] data) {
        if(isBound()) {
            server.send(data);
        }
    }

    void sendToWatch(Context context, NavigationInfo navigationInfo) {
        byte[] timeAndDestination = Settings.getBytes(context, WatchConnectionManager.WatchType.Fitbit, navigationInfo, false);
        byte[] direction = navigationInfo.getDirectionBytes(context, true);
        byte[] png = navigationInfo.getPngBytes(context, Settings.get(WatchConnectionManager.WatchType.Fitbit).getDirectionColor(context));

        ByteBuffer buffer = ByteBuffer.allocate(timeAndDestination.length + direction.length + png.length + 4);
        buffer.put(timeAndDestination);
        buffer.put(direction);
        buffer.putInt(Integer.reverseBytes(png.length));
        buffer.put(png);

        sendToWatch(buffer.array());
    }

    void onNavigationInfo(Context context, NavigationInfo navigationInfo) {
        if (!Settings.wcm.fitbitState.isWatchManagerInstalled(context)) {
            return;
        }
        if (!isBound()) {
            bindWatch(context, true);
            return;
        }
        if (isBound()) {
            sendToWatch(context, navigationInfo);
        }
    }

    void onNavigationInfoRemoved(final Context context) {
        sendToWatch(new byte[1]);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                unbindWatch(context);
            }
        }, 2000);
    }
}
