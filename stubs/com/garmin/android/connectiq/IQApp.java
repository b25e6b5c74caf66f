// Stand-in for the watch SDK's app descriptor: an app id and its install status on a device.
package com.garmin.android.connectiq;

public class IQApp {
    public enum IQAppStatus {
        INSTALLED,
        NOT_INSTALLED,
        UNKNOWN
    }

    final String id;
    final IQAppStatus status;

    public IQApp(String id) {
        this(id, IQAppStatus.UNKNOWN);
    }

    IQApp(String id, IQAppStatus status) {
        this.id = id;
        this.status = status;
    }

    public IQAppStatus getStatus() {
        return status;
    }
}
