// Stand-in for the wearable SDK's send answer: 207 when the watch got the message.
package com.huawei.wearengine.p2p;

public interface SendCallback {
    void onSendResult(int resultCode);

    void onSendProgress(long progress);
}
