// Stand-in for the wearable SDK's permission client: reads and grants HiWear.grantedPermissions.
package com.huawei.wearengine.auth;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;

import java.util.Arrays;

public class AuthClient {
    public Task<Boolean[]> checkPermissions(Permission[] permissions) {
        Boolean[] result = new Boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = HiWear.grantedPermissions.contains(permissions[i]);
        }
        return Task.completed(result);
    }

    // The user allows: the permissions are granted, then onOk is told which.
    public Task<Void> requestPermission(AuthCallback callback, Permission... permissions) {
        HiWear.grantedPermissions.addAll(Arrays.asList(permissions));
        callback.onOk(permissions);
        return Task.completed(null);
    }
}
