// Stand-in for the wearable SDK's listener for the phone-side service connecting or disconnecting.
package com.huawei.wearengine.client;

public interface ServiceConnectionListener {
    void onServiceConnect();

    void onServiceDisconnect();
}
