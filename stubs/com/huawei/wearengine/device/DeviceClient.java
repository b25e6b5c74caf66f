// Stand-in for the wearable SDK's device client: answers from HiWear.bondedDevices.
package com.huawei.wearengine.device;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;

import java.util.ArrayList;
import java.util.List;

public class DeviceClient {
    public Task<Boolean> hasAvailableDevices() {
        return Task.completed(!HiWear.bondedDevices.isEmpty());
    }

    public Task<List<Device>> getBondedDevices() {
        return Task.completed(new ArrayList<>(HiWear.bondedDevices));
    }
}
