// Stand-in for the wearable SDK's P2P message: a byte payload (type 1).
package com.huawei.wearengine.p2p;

/**
 * Wraps the given byte array unchanged; getType always returns 1 here.
 */
public class Message {
    private final byte[] data;

    private Message(byte[] data) {
        this.data = data;
    }

    public int getType() {
        return 1;
    }

    public byte[] getData() {
        return data;
    }

    public static class Builder {
        private byte[] payload;

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public Message build() {
            return new Message(payload);
        }
    }
}
