// Stand-in for the watch SDK's device: identifier, name, status, installed app ids and the
// messages the watch received (filled by the start or a test).
package com.garmin.android.connectiq;

import java.util.ArrayList;
import java.util.List;

public class IQDevice {
    public enum IQDeviceStatus {
        NOT_PAIRED,
        NOT_CONNECTED,
        CONNECTED,
        UNKNOWN
    }

    private final long identifier;
    private final String friendlyName;
    private IQDeviceStatus status;
    // App ids installed on the watch.
    public final List<String> appIds = new ArrayList<>();
    // Every message data the watch got, in order (a snapshot taken at send time).
    public final List<Object> received = new ArrayList<>();

    public IQDevice(long identifier, String friendlyName, IQDeviceStatus status) {
        this.identifier = identifier;
        this.friendlyName = friendlyName;
        this.status = status;
    }

    public long getDeviceIdentifier() {
        return identifier;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public IQDeviceStatus getStatus() {
        return status;
    }

    public void setStatus(IQDeviceStatus status) {
        this.status = status;
    }
}
