// Stand-in for the wearable SDK's service client: registering fails while HiWear.wearEngineConnected is false;
// a registered listener hears each later change of that connection (HiWear.setWearEngineConnected).
package com.huawei.wearengine.client;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;

import java.util.ArrayList;
import java.util.List;

public class WearEngineClient {
    public static final List<ServiceConnectionListener> registeredListeners = new ArrayList<>();

    private final ServiceConnectionListener listener;

    public WearEngineClient(ServiceConnectionListener listener) {
        this.listener = listener;
    }

    public Task<Void> registerServiceConnectionListener() {
        if (!HiWear.wearEngineConnected) {
            return Task.failed(new IllegalStateException("Wear Engine service is not connected"));
        }
        registeredListeners.add(listener);
        return Task.completed(null);
    }
}
