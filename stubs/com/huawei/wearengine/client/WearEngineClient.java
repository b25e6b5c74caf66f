// Stand-in for the wearable SDK's service client: registering fails while HiWear.wearEngineConnected is false.
package com.huawei.wearengine.client;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;

public class WearEngineClient {
    private final ServiceConnectionListener listener;

    public WearEngineClient(ServiceConnectionListener listener) {
        this.listener = listener;
    }

    public Task<Void> registerServiceConnectionListener() {
        if (!HiWear.wearEngineConnected) {
            return Task.failed(new IllegalStateException("Wear Engine service is not connected"));
        }
        return Task.completed(null);
    }
}
