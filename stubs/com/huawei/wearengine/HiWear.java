// Stand-in for the wearable SDK's entry point: holds the bonded watches, whether the phone-side service
// is connected and which permissions the user granted, and hands out the clients that read them.
package com.huawei.wearengine;

import android.content.Context;

import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.client.ServiceConnectionListener;
import com.huawei.wearengine.client.WearEngineClient;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.p2p.P2pClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class HiWear {
    public static final List<Device> bondedDevices = new ArrayList<>();
    public static boolean wearEngineConnected = true;
    public static final Set<Permission> grantedPermissions = EnumSet.noneOf(Permission.class);

    public static void reset() {
        bondedDevices.clear();
        grantedPermissions.clear();
        wearEngineConnected = true;
        WearEngineClient.registeredListeners.clear();
    }

    // The phone-side service connects or disconnects: each registered listener hears it.
    public static void setWearEngineConnected(boolean connected) {
        wearEngineConnected = connected;
        for (ServiceConnectionListener listener : new ArrayList<>(WearEngineClient.registeredListeners)) {
            if (connected) {
                listener.onServiceConnect();
            } else {
                listener.onServiceDisconnect();
            }
        }
    }

    public static P2pClient getP2pClient(Context context) {
        return new P2pClient();
    }

    public static DeviceClient getDeviceClient(Context context) {
        return new DeviceClient();
    }

    public static AuthClient getAuthClient(Context context) {
        return new AuthClient();
    }

    public static WearEngineClient getWearEngineClient(Context context, ServiceConnectionListener listener) {
        return new WearEngineClient(listener);
    }
}
