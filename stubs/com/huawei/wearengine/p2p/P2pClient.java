// Stand-in for the wearable SDK's P2P client: talks to a Device's fields (installed apps, running app,
// receivers, received payloads).
package com.huawei.wearengine.p2p;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.device.Device;

import java.util.HashMap;
import java.util.Map;

public class P2pClient {
    private static final int PING_APP_RUNNING = 202;
    private static final int PING_APP_NOT_RUNNING = 200;
    private static final int SEND_OK = 207;
    private static final int SEND_FAILED = 206;

    public String peerPkgName;
    public String peerFingerPrint;
    // The device each receiver was registered on, so that it can be unregistered.
    private final Map<Receiver, Device> receiverDevices = new HashMap<>();

    public void setPeerPkgName(String peerPkgName) {
        this.peerPkgName = peerPkgName;
    }

    public void setPeerFingerPrint(String peerFingerPrint) {
        this.peerFingerPrint = peerFingerPrint;
    }

    public Task<Boolean> isAppInstalled(Device device, String pkgName) {
        return Task.completed(device.installedApps.contains(pkgName));
    }

    public Task<Void> registerReceiver(Device device, Receiver receiver) {
        device.receivers.add(receiver);
        receiverDevices.put(receiver, device);
        return Task.completed(null);
    }

    public Task<Void> unregisterReceiver(Receiver receiver) {
        Device device = receiverDevices.remove(receiver);
        if (device != null)
            device.receivers.remove(receiver);
        return Task.completed(null);
    }

    public Task<Void> ping(Device device, PingCallback callback) {
        callback.onPingResult(device.isConnected() && device.appRunning ? PING_APP_RUNNING : PING_APP_NOT_RUNNING);
        return Task.completed(null);
    }

    // The task completes either way; a device that is not connected gets nothing and the callback says SEND_FAILED.
    public Task<Void> send(Device device, Message message, SendCallback callback) {
        if (!device.isConnected()) {
            callback.onSendResult(SEND_FAILED);
            return Task.completed(null);
        }
        device.received.add(message.getData());
        callback.onSendResult(SEND_OK);
        return Task.completed(null);
    }
}
