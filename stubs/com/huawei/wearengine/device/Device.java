// Stand-in for a bonded watch: its name, connection, installed watch apps, whether its app runs, the
// receivers registered on it and the payloads it got.
package com.huawei.wearengine.device;

import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.Receiver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Device {
    public String name;
    public boolean connected;
    public final List<String> installedApps = new ArrayList<>();
    public boolean appRunning;
    public final List<Receiver> receivers = new ArrayList<>();
    public final List<byte[]> received = new ArrayList<>();

    public Device(String name, boolean connected) {
        this.name = name;
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    // The watch app replies: a type-1 message with the text's UTF-8 bytes goes to every registered receiver.
    public void sendFromWatch(String text) {
        Message message = new Message.Builder().setPayload(text.getBytes(StandardCharsets.UTF_8)).build();
        for (Receiver receiver : new ArrayList<>(receivers)) {
            receiver.onReceiveMessage(message);
        }
    }
}
