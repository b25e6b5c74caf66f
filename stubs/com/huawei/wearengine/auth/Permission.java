// Stand-in for the wearable SDK's permissions the user can grant to the phone app.
package com.huawei.wearengine.auth;

public enum Permission {
    DEVICE_MANAGER,
    NOTIFY
}
