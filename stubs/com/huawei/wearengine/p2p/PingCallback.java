// Stand-in for the wearable SDK's ping answer: 202 when the watch app runs.
package com.huawei.wearengine.p2p;

public interface PingCallback {
    void onPingResult(int errorCode);
}
