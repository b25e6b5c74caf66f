// Stand-in for the watch SDK entry point: a shared instance over a plain list of known devices
// that keeps the registered listeners and answers calls from the devices' data.
package com.garmin.android.connectiq;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectIQ {
    public enum IQConnectType {
        WIRELESS,
        TETHERED
    }

    /**
     * No error statuses are defined here, while the SDK's enum lists several.
     */
    public enum IQSdkErrorStatus {
    }

    public enum IQMessageStatus {
        SUCCESS,
        FAILURE_UNKNOWN,
        FAILURE_DEVICE_NOT_CONNECTED
    }

    public enum IQOpenApplicationStatus {
        PROMPT_SHOWN_ON_DEVICE,
        PROMPT_NOT_SHOWN_ON_DEVICE,
        APP_IS_NOT_INSTALLED,
        APP_IS_ALREADY_RUNNING,
        UNKNOWN_FAILURE
    }

    public interface ConnectIQListener {
        void onInitializeError(IQSdkErrorStatus status);

        void onSdkReady();

        void onSdkShutDown();
    }

    public interface IQDeviceEventListener {
        void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status);
    }

    public interface IQApplicationEventListener {
        void onMessageReceived(IQDevice device, IQApp app, List<Object> data, IQMessageStatus status);
    }

    public interface IQApplicationInfoListener {
        void onApplicationInfoReceived(IQApp app);

        void onApplicationNotInstalled(String appId);
    }

    public interface IQSendMessageListener {
        void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
    }

    public interface IQOpenApplicationListener {
        void onOpenApplicationResponse(IQDevice device, IQApp app, IQOpenApplicationStatus status);
    }

    private static class AppEvents {
        final long deviceId;
        final IQApp app;
        final IQApplicationEventListener listener;

        AppEvents(long deviceId, IQApp app, IQApplicationEventListener listener) {
            this.deviceId = deviceId;
            this.app = app;
            this.listener = listener;
        }
    }

    // The devices the phone knows; the start or a test fills it.
    public static final List<IQDevice> knownDevices = new ArrayList<>();

    private static volatile ConnectIQ instance = null;

    private ConnectIQListener sdkListener = null;
    // One listener per device identifier, and per device identifier + app id.
    private final Map<Long, IQDeviceEventListener> deviceListeners = new LinkedHashMap<>();
    private final Map<String, AppEvents> appListeners = new LinkedHashMap<>();

    /**
     * Both arguments are ignored and one shared instance is returned, unlike the Connect IQ SDK,
     * where the connect type chooses a wireless or a tethered connection.
     */
    public static synchronized ConnectIQ getInstance(Context context, IQConnectType type) {
        if (instance == null)
            instance = new ConnectIQ();
        return instance;
    }

    /**
     * onSdkReady is called at once and autoUI is ignored, so initialization never fails here,
     * unlike the SDK, which first connects to Garmin Connect and can report onInitializeError.
     */
    public synchronized void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
        sdkListener = listener;
        listener.onSdkReady();
    }

    public void shutdown(Context context) {
        ConnectIQListener listener;
        synchronized (this) {
            unregisterAllForEvents();
            listener = sdkListener;
            sdkListener = null;
        }
        if (listener != null)
            listener.onSdkShutDown();
    }

    public synchronized void unregisterAllForEvents() {
        deviceListeners.clear();
        appListeners.clear();
    }

    public List<IQDevice> getKnownDevices() {
        return new ArrayList<>(knownDevices);
    }

    public synchronized void registerForDeviceEvents(IQDevice device, IQDeviceEventListener listener) {
        deviceListeners.put(device.getDeviceIdentifier(), listener);
    }

    public synchronized void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener) {
        appListeners.put(device.getDeviceIdentifier() + "/" + app.id, new AppEvents(device.getDeviceIdentifier(), app, listener));
    }

    public void getApplicationInfo(String appId, IQDevice device, IQApplicationInfoListener listener) {
        if (device.appIds.contains(appId))
            listener.onApplicationInfoReceived(new IQApp(appId, IQApp.IQAppStatus.INSTALLED));
        else
            listener.onApplicationNotInstalled(appId);
    }

    // A connected watch without the app gets nothing: no app there received the message.
    public void sendMessage(IQDevice device, IQApp app, Object data, IQSendMessageListener listener) {
        IQMessageStatus status = IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED;
        if (device.getStatus() == IQDevice.IQDeviceStatus.CONNECTED) {
            status = IQMessageStatus.FAILURE_UNKNOWN;
            if (device.appIds.contains(app.id)) {
                device.received.add(copy(data));
                status = IQMessageStatus.SUCCESS;
            }
        }
        listener.onMessageStatus(device, app, status);
    }

    public void openApplication(IQDevice device, IQApp app, IQOpenApplicationListener listener) {
        listener.onOpenApplicationResponse(device, app, device.appIds.contains(app.id)
                ? IQOpenApplicationStatus.APP_IS_ALREADY_RUNNING : IQOpenApplicationStatus.APP_IS_NOT_INSTALLED);
    }

    /**
     * The device reports a new status: it is stored on the device and the device's listener hears it.
     */
    public static void setDeviceStatus(IQDevice device, IQDevice.IQDeviceStatus status) {
        device.setStatus(status);
        ConnectIQ sdk = instance;
        if (sdk == null)
            return;
        IQDeviceEventListener listener;
        synchronized (sdk) {
            listener = sdk.deviceListeners.get(device.getDeviceIdentifier());
        }
        if (listener != null)
            listener.onDeviceStatusChanged(device, status);
    }

    /**
     * The watch sends a message: every app listener registered for this device gets the data as a list.
     */
    public static void sendFromWatch(IQDevice device, Object... data) {
        ConnectIQ sdk = instance;
        if (sdk == null)
            return;
        List<AppEvents> targets = new ArrayList<>();
        synchronized (sdk) {
            for (AppEvents e : sdk.appListeners.values())
                if (e.deviceId == device.getDeviceIdentifier())
                    targets.add(e);
        }
        for (AppEvents t : targets)
            t.listener.onMessageReceived(device, t.app, new ArrayList<>(Arrays.asList(data)), IQMessageStatus.SUCCESS);
    }

    // What the watch got is a snapshot: lists are copied so later changes by the sender do not show.
    private static Object copy(Object data) {
        if (!(data instanceof List))
            return data;
        List<Object> out = new ArrayList<>();
        for (Object o : (List<?>) data)
            out.add(copy(o));
        return out;
    }
}
