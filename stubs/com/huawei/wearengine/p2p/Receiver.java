// Stand-in for the wearable SDK's receiver of messages from the watch app.
package com.huawei.wearengine.p2p;

public interface Receiver {
    void onReceiveMessage(Message message);
}
