// Stand-in for the watch accessory SDK: the exception thrown when the SDK cannot be used,
// carrying an error type.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
