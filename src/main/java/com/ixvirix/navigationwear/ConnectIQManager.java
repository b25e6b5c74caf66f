/*
 * Forwards navigation updates to a Garmin Connect IQ watch app through the Connect IQ SDK. Each
 * update becomes a Message built against a SentDataCache, so settings and direction strings travel
 * only where they changed since the last accepted send, and the bitmap travels only when the watch
 * asks for it. Binding is lazy: bindWatch initializes the SDK, and once the SDK reports ready,
 * known devices are loaded, registered for status events and bound for app events. Watch replies
 * and device status changes update the shared Settings.wcm.garminState and call onStateUpdated.
 * Repeated bind or send failures end in a hard unbind that shuts the SDK down so the next bind
 * starts over.
 */
package com.ixvirix.navigationwear;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.navigationparser.lib.NotificationService;
import com.navigationparser.lib.Parsing.NavigationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnectIQManager {
    private static final String TAG = "navigationwear_garmin";

    /**
     * One payload for the watch: either the end-of-navigation marker from the no-argument
     * constructor, whose other fields stay null, or the diffed navigation state. print and getData
     * check naviend first so they never touch those null lists.
     */
    private static class Message {
        private List<String> navigation = null;
        private List<Integer> settings = null;
        private List<Integer> bitmapData = null;
        private String imageHash = "";
        private boolean naviend = false;

        Message() {
            naviend = true;
        }

        /**
         * Building a message mutates the shared cache: the diffs record the new values, the hash
         * is recorded and the bitmap request is consumed. The 85x85 bitmap is always rendered
         * because its hash is needed, but the RLE data is attached only when sendBitmap was set by
         * a "resetimage" reply or an earlier failed bitmap send.
         */
        Message(Context context, NavigationInfo navigationInfo, SentDataCache cache) {
            settings = cache.diffSettings(
                            Settings.getValues(context, WatchConnectionManager.WatchType.Garmin, navigationInfo, false));
            navigation = cache.diffNavigation(navigationInfo.getDirectionStrings(context, true));
            List<Integer> newBitmap = navigationInfo.getRleBytes(
                            context, Settings.get(WatchConnectionManager.WatchType.Garmin)
                            .getDirectionColor(context), 85, 85);
            // An empty list rather than null lets isEmpty and doOnMessageStatus call isEmpty on it
            // directly.
            bitmapData = cache.sendBitmap ? newBitmap : new ArrayList<Integer>();
            String newHash = Settings.getDataHash(newBitmap);
            imageHash = cache.diffImageHash(newHash);
            // Must come after diffImageHash, which reads sendBitmap to force the hash out
            // alongside the bitmap; resetting it earlier would let an unchanged hash be dropped
            // while the bitmap is sent.
            cache.sendBitmap = false;
        }

        /**
         * A diff with every settings and navigation entry null, no bitmap and an empty hash
         * carries nothing new, and sendMessageToWatch drops it. An end marker is never empty.
         */
        boolean isEmpty() {
            return !naviend && isAllNulls(settings) && isAllNulls(navigation) && bitmapData.isEmpty() && imageHash.isEmpty();
        }

        /**
         * The watch gets either ["naviend"] or a four-element list [settings, navigation, bitmap,
         * hash], where a null entry in the first two lists means that index is unchanged.
         */
        ArrayList<Object> getData() {
            return naviend ? new ArrayList<Object>() {{
                add("naviend");
            }} :
                new ArrayList<Object>() {{
                    add(settings);
                    add(navigation);
                    add(bitmapData);
                    add(imageHash);
                }};
        }

        public void print() {
            if (naviend)
                return;
            for (Integer integer : settings)
                if (integer != null)
                    Log.i(TAG, integer.toString() + ";");
            for (String string : navigation)
                if (string != null)
                    Log.i(TAG, string + ";");
            Log.i(TAG, bitmapData.isEmpty() ? "empty bitmap" : "full bitmap");
            Log.i(TAG, "image hash: " + imageHash);
        }

        /**
         * Also returns true for an iterable with no elements.
         */
        private boolean isAllNulls(Iterable<?> array) {
            for (Object o : array) if (o != null) return false;
            return true;
        }
    }

    /**
     * Holds what the watch is assumed to already have. A null field means unknown, so the next
     * diff for it sends the full value.
     */
    static class SentDataCache {
        private boolean sendBitmap = false;
        private String imageHash = null;
        private List<String> navigation = null;
        private List<Integer> settings = null;

        /**
         * The first call after a clear stores and returns the full list. Later calls compare by
         * index, return a same-length list holding the new value where it differs and null
         * elsewhere, and update the stored list in place. Example: stored [1,2,3] and another
         * [1,5,3] give [null,5,null], and the stored list becomes [1,5,3]. another is expected to
         * have the stored list's length.
         */
        private List<Integer> diffSettings(List<Integer> another) {
            if (settings == null) {
                settings = another;
                return another;
            }
            Integer[] diff = new Integer[another.size()];
            for (int i = 0; i < another.size(); i++) {
                if (!settings.get(i).equals(another.get(i))) {
                    diff[i] = another.get(i);
                    settings.set(i, another.get(i));
                }
            }

            return Arrays.asList(diff);
        }

        /**
         * Same scheme for direction strings: stored ["Turn left","200 m"] and another ["Turn
         * left","100 m"] return [null,"100 m"].
         */
        private List<String> diffNavigation(List<String> another) {
            if (navigation == null) {
                navigation = another;
                return another;
            }
            String[] diff = new String[another.size()];
            for (int i = 0; i < another.size(); i++) {
                if (!navigation.get(i).equals(another.get(i))) {
                    diff[i] = another.get(i);
                    navigation.set(i, another.get(i));
                }
            }
            return Arrays.asList(diff);
        }

        /**
         * Returns the new hash when a bitmap resend is pending, no hash is known or the hash
         * changed; otherwise the empty string tells the watch the image is unchanged.
         */
        private String diffImageHash(String another) {
            if (sendBitmap || imageHash == null || !imageHash.equals(another)) {
                imageHash = another;
                return another;
            } else
                return "";
        }

        /**
         * These single-field clears let doOnMessageStatus invalidate only the parts of a failed
         * message.
         */
        void clearSettings() {
            settings = null;
        }

        void clearNavigation() {
            navigation = null;
        }

        void clearImageHash() {
            imageHash = null;
        }

        /**
         * Leaves sendBitmap untouched, so a pending bitmap request survives a full clear.
         */
        void clear() {
            settings = null;
            navigation = null;
            imageHash = null;
        }
    }

    /**
     * At most one worker thread and a one-slot fair queue: one send runs and one waits, and a
     * further submission is rejected, which sendDataToDevice treats as a failed send. Used only
     * when connectType is not WIRELESS.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1,
            0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1, true));
    private final String APP_ID = "YOUR_CONNECTIQ_APP_ID";
    private ConnectIQ mConnectIQ = null;
    private List<IQDevice> mDevices = null;
    /**
     * Replaced by the app info the SDK returns once a device connects.
     */
    private IQApp mMyApp = new IQApp(APP_ID);
    /**
     * Limits openApplication to one request per bind; unbindWatch resets it.
     */
    private boolean mAskedToOpen = false;
    private boolean mIsBound = false;
    private Context mContext = null;
    private boolean mSdkReady = false;
    /**
     * Shared by message construction, watch replies and send results, so all three must agree on
     * what the watch holds.
     */
    private final SentDataCache mCache = new SentDataCache();
    private final ConnectIQ.IQConnectType connectType = ConnectIQ.IQConnectType.WIRELESS;

    /**
     * onSdkReady finishes a bind that bindWatch had to defer because the SDK was not ready yet.
     */
    private final ConnectIQ.ConnectIQListener mSdkListener = new ConnectIQ.ConnectIQListener() {
        @Override
        public void onInitializeError(ConnectIQ.IQSdkErrorStatus iqSdkErrorStatus) {
            mSdkReady = false;
        }

        @Override
        public void onSdkReady() {
            mSdkReady = true;
            loadDevicesAfterSdkInit();
        }

        @Override
        public void onSdkShutDown() {
            mSdkReady = false;
        }
    };

    /**
     * Synchronized so status events for different devices update the device list and watch names
     * one at a time. The names list is rebuilt from all connected devices with a non-empty name,
     * each prefixed with "Garmin ".
     */
    private synchronized void updateDeviceStatus(IQDevice device, IQDevice.IQDeviceStatus status) {
        if (mDevices == null) {
            Log.e(TAG, "VELKY fuckup: chcem update-ovat status device-u, ktory nemam v zozname device-ov...");
            return;
        }
        for (IQDevice known : mDevices) {
            if (known.getDeviceIdentifier() == device.getDeviceIdentifier()) {
                known.setStatus(status);
            }
        }
        Settings.wcm.garminState.watchNames.clear();
        for (IQDevice known : mDevices) {
            if (known.getStatus() == IQDevice.IQDeviceStatus.CONNECTED &&
                    known.getFriendlyName() != null && !known.getFriendlyName().isEmpty())
                Settings.wcm.garminState.watchNames.add("Garmin " + known.getFriendlyName());
        }
        // watchFound follows the status of the device in this event only. A device that connects
        // after the bind gets the app events here.
        if (status == IQDevice.IQDeviceStatus.CONNECTED) {
            Settings.wcm.garminState.watchFound = true;
            bindApp(device);
            try {
                // Any failure in the lookup is only logged, so appFound keeps its previous value.
                mConnectIQ.getApplicationInfo(APP_ID, device, new ConnectIQ.IQApplicationInfoListener() {
                    @Override
                    public void onApplicationInfoReceived(IQApp iqApp) {
                        if (iqApp != null) {
                            mMyApp = iqApp;
                            // An UNKNOWN app status is treated as installed, so appFound is set
                            // unless the SDK reports the app missing in another way.
                            Settings.wcm.garminState.appFound = iqApp.getStatus() == IQApp.IQAppStatus.INSTALLED ||
                                    iqApp.getStatus() == IQApp.IQAppStatus.UNKNOWN;
                            Settings.wcm.onStateUpdated(mContext);
                        }
                    }

                    @Override
                    public void onApplicationNotInstalled(String s) {
                        Settings.wcm.garminState.appFound = false;
                        Settings.wcm.onStateUpdated(mContext);
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, "ConnectIQManager: " + e.getMessage());
            }
        } else Settings.wcm.garminState.watchFound = false;
        Settings.wcm.onStateUpdated(mContext);
    }

    private final ConnectIQ.IQDeviceEventListener mDeviceEventListener = new ConnectIQ.IQDeviceEventListener() {
        @Override
        public void onDeviceStatusChanged(IQDevice iqDevice, IQDevice.IQDeviceStatus iqDeviceStatus) {
            updateDeviceStatus(iqDevice, iqDeviceStatus);
        }
    };

    /**
     * Does nothing while an SDK instance exists; unbindWatchHard nulls it so the next bind builds
     * a new one. Readiness is reported through mSdkListener, not by this call.
     */
    private void initSdk(Context context) {
        if (mConnectIQ != null)
            return;
        mContext = context;
        mConnectIQ = ConnectIQ.getInstance(context, connectType);
        mConnectIQ.initialize(context, false, mSdkListener);
    }

    /**
     * Opens the watch app's store page through an ACTION_VIEW intent; a failure to start the
     * activity is only logged.
     */
    void openAppStore(Context context) {
        try {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://apps.garmin.com/en/apps/9f2aa4eb-7931-4c56-9cd1-5648fedcea1f")));
        } catch (Exception e) {
            Log.e(TAG, "Failed to open store: " + e.getMessage());
        }
    }

    /**
     * Registering each known device for status events is what keeps their status, and
     * updateDeviceStatus, current. Errors are only logged.
     */
    private void loadDevices() {
        try {
            mDevices = mConnectIQ.getKnownDevices();
            if (mDevices != null && !mDevices.isEmpty()) {
                Log.e(TAG, "Devices loaded");
                for (IQDevice device : mDevices) {
                    mConnectIQ.registerForDeviceEvents(device, mDeviceEventListener);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ConnectIQManager: " + e.getMessage());
        }
    }

    /**
     * Replies are matched on their first element. "reset" and "alive" clear the whole cache so the
     * next update resends everything; "resetimage" forces only the bitmap and hash. "dead" while
     * bound during navigation marks the app as closed by the user, which onNavigationInfo uses to
     * stop re-binding.
     */
    void bindApp(final IQDevice device) {
        try {
            mConnectIQ.registerForAppEvents(device, mMyApp, new ConnectIQ.IQApplicationEventListener() {
                @Override
                public void onMessageReceived(IQDevice iqDevice, IQApp iqApp, List<Object> list, ConnectIQ.IQMessageStatus iqMessageStatus) {
                    if (list == null || list.size() == 0) return;
                    if (list.get(0).equals("reset")) {
                        Log.d(TAG, "Watch app wants to reset data");
                        mCache.clear();
                        Settings.wcm.garminState.watchAppIsAlive = true;
                    }
                    if (list.get(0).equals("resetimage")) {
                        Log.d(TAG, "Watch app wants to reset image");
                        mCache.sendBitmap = true;
                        Settings.wcm.garminState.watchAppIsAlive = true;
                    }
                    if (list.get(0).equals("alive")) {
                        Log.d(TAG, "Watch app is alive");
                        mCache.clear();
                        Settings.wcm.garminState.watchAppIsAlive = true;
                    }
                    if (list.get(0).equals("dead")) {
                        Log.d(TAG, "Watch app is dead");
                        Settings.wcm.garminState.watchAppIsAlive = false;
                        if (isBound() && NotificationService.navigationInfo != null)
                            Settings.wcm.garminState.watchAppDeadByBack = true;
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "ConnectIQManager: " + e.getMessage());
        }
    }

    /**
     * On success the blocked flag is lifted and usage counted. On failure every part that had
     * entries is invalidated so the next message resends it in full. Diff lists keep their full
     * length with null entries, so settings and navigation are cleared after a failure unless the
     * list has no entries at all. A failed end marker is resent until one succeeds, which unbinds.
     */
    void doOnMessageStatus(Message message, ConnectIQ.IQMessageStatus status) {
        if (status == ConnectIQ.IQMessageStatus.SUCCESS) {
            if (Settings.wcm.garminState.blockedGarminConnect) {
                Settings.wcm.garminState.blockedGarminConnect = false;
                Settings.wcm.onStateUpdated(mContext);
            }
            Settings.addUsage(mContext);
        }
        if (!message.naviend && (status != ConnectIQ.IQMessageStatus.SUCCESS)) {
            if (!message.settings.isEmpty()) mCache.clearSettings();
            if (!message.navigation.isEmpty()) mCache.clearNavigation();
            if (!message.bitmapData.isEmpty()) mCache.sendBitmap = true;
            if (!message.imageHash.isEmpty()) mCache.clearImageHash();
        }
        if (message.naviend && status == ConnectIQ.IQMessageStatus.SUCCESS) {
            unbindWatch(mContext);
            Settings.wcm.garminState.watchAppDeadByBack = false;
        } else if (message.naviend)
            sendMessageToWatch(new Message());
    }

    /**
     * Empty messages return without any status callback, so the cache is left as it was.
     */
    private void sendMessageToWatch(final IQDevice device, final Message message) {
        try {
            if (message.isEmpty()) {
                Log.e(TAG, "Ignoring empty message");
                return;
            }
            message.print();
            mConnectIQ.sendMessage(device, mMyApp, message.getData(), new ConnectIQ.IQSendMessageListener() {
                private boolean onMessageStatusCalled = false;

                @Override
                public void onMessageStatus(IQDevice iqDevice, IQApp iqApp, ConnectIQ.IQMessageStatus status) {
                    // only the first status report per message is handled
                    if (onMessageStatusCalled)
                        return;
                    onMessageStatusCalled = true;

                    // Counts consecutive failures across all sends. The 50th triggers a hard
                    // unbind and skips doOnMessageStatus for that message; unbindWatch clears the
                    // cache anyway.
                    failedMessagesCounter = status == ConnectIQ.IQMessageStatus.SUCCESS ? 0 : failedMessagesCounter + 1;
                    if (failedMessagesCounter == 50) {
                        Log.e(TAG, "Going for hard reset");
                        if (!Settings.wcm.garminState.blockedGarminConnect) {
                            Settings.wcm.garminState.blockedGarminConnect = true;
                            Settings.wcm.onStateUpdated(mContext);
                        }
                        failedMessagesCounter = 0;
                        unbindWatchHard(mContext);
                    } else {
                        doOnMessageStatus(message, status);
                        Log.d(TAG, "Message status: " + status.name());
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    boolean isBound() {
        return mIsBound;
    }

    /**
     * Does nothing if the watch manager app is missing or a bind is already done. Each attempt
     * made while the SDK is not ready counts as a failure.
     */
    void bindWatch(Context context, boolean ignoreAutostart) {
        if (!Settings.wcm.garminState.isWatchManagerInstalled(context))
            return;
        if (isBound())
            return;
        Log.d(TAG, "Going to bind");
        initSdk(context);
        if (mSdkReady)
            loadDevicesAfterSdkInit();
        else
            failedBindCounter++;

        // After 11 failed attempts in a row the SDK is shut down so the next attempt initializes
        // it again.
        if (failedBindCounter > 10) {
            failedBindCounter = 0;
            unbindWatchHard(context);
        }
    }

    /**
     * Devices whose status is still UNKNOWN are bound too, since their status may not have been
     * reported yet. No known devices counts as a failed bind and leaves the manager unbound.
     */
    void loadDevicesAfterSdkInit() {
        loadDevices();
        if (mDevices == null || mDevices.isEmpty()) {
            failedBindCounter++;
            return;
        }
        for (IQDevice device : mDevices) {
            if (device.getStatus() == IQDevice.IQDeviceStatus.CONNECTED || device.getStatus() == IQDevice.IQDeviceStatus.UNKNOWN)
                bindApp(device);
        }
        failedBindCounter = 0;
        mIsBound = true;
    }

    /**
     * Soft unbind resets only local state; the SDK instance and its registered listeners stay in
     * place.
     */
    void unbindWatch(Context context) {
        Log.d(TAG, "Going to unbind");
        try {
            mAskedToOpen = false;
            mIsBound = false;
            mDevices = null;
            mCache.clear();
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Also unregisters every listener and shuts down the SDK, so device and app events stop until
     * the next bind.
     */
    void unbindWatchHard(Context context) {
        Log.d(TAG, "Going to hard unbind");
        try {
            unbindWatch(context);
            mConnectIQ.unregisterAllForEvents();
            mConnectIQ.shutdown(context);
            mConnectIQ = null;
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    void sendDataToDevice(final IQDevice device, final Message message) {
        if (connectType == ConnectIQ.IQConnectType.WIRELESS) {
            sendMessageToWatch(device, message);
        } else {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToWatch(device, message);
                    }
                });
            } catch (Exception e) {
                // A rejected task is treated as a failed send so the cache is rolled back and the
                // data is resent later.
                Log.e(TAG, "Send to watch task was rejected!");
                doOnMessageStatus(message, ConnectIQ.IQMessageStatus.FAILURE_UNKNOWN);
            }
        }
    }

    /**
     * Sends to every device that is neither unpaired nor disconnected, so devices with UNKNOWN
     * status also get the message. mAskedToOpen is set even when no open request was made, so an
     * open is tried at most once per bind.
     */
    void sendMessageToWatch(Message message) {
        if (!isBound())
            return;
        if (mDevices == null)
            return;
        for (final IQDevice device : mDevices) {
            if (device.getStatus() == IQDevice.IQDeviceStatus.NOT_PAIRED ||
                    device.getStatus() == IQDevice.IQDeviceStatus.NOT_CONNECTED)
                continue;
            try {
                if (!Settings.wcm.garminState.watchAppIsAlive && !mAskedToOpen
                        && Settings.get(WatchConnectionManager.WatchType.Garmin).getAutostart(mContext)) {
                    Log.d(TAG, "Calling open application");
                    mConnectIQ.openApplication(device, mMyApp, mOpenAppListener);
                }
                mAskedToOpen = true;
            } catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
            sendDataToDevice(device, message);
        }
    }

    void sendToWatch(Context context, NavigationInfo info) {
        sendMessageToWatch(new Message(context, info, mCache));
    }

    /**
     * Package-private so code outside this class can read or reset it.
     */
    int failedMessagesCounter = 0;
    private int failedBindCounter = 0;

    /**
     * Every open response is ignored; the app's state is learned from its own "alive" and "dead"
     * messages instead.
     */
    private final ConnectIQ.IQOpenApplicationListener mOpenAppListener =
            new ConnectIQ.IQOpenApplicationListener() {
                @Override
                public void onOpenApplicationResponse(IQDevice iqDevice, IQApp iqApp, ConnectIQ.IQOpenApplicationStatus iqOpenApplicationStatus) {
                    switch (iqOpenApplicationStatus) {
                        case APP_IS_ALREADY_RUNNING:
                            break;
                        case APP_IS_NOT_INSTALLED:
                            break;
                        case PROMPT_SHOWN_ON_DEVICE:
                            break;
                        case PROMPT_NOT_SHOWN_ON_DEVICE:
                            break;
                        case UNKNOWN_FAILURE:
                            break;
                    }
                }
            };

    /**
     * Chooses one of three actions per update. If the app was closed by the user while bound, the
     * manager unbinds instead of reopening it. If not bound and autostart applies or the app is
     * alive, it binds; that update itself is not sent, only later ones are. Otherwise a bound
     * manager sends the diffed update.
     */
    void onNavigationInfo(Context context, NavigationInfo info) {
        if (!Settings.wcm.garminState.watchAppIsAlive && Settings.wcm.garminState.watchAppDeadByBack && isBound()) {
            //if watch app died by back button, do not recall it back, otherwise start bind process
            unbindWatch(context);
        } else if (((!Settings.wcm.garminState.watchAppDeadByBack && Settings.get(WatchConnectionManager.WatchType.Garmin)
                .getAutostart(context)) || Settings.wcm.garminState.watchAppIsAlive) && !isBound()) {
            bindWatch(context, true);
        } else {
            if (isBound())
                sendToWatch(context, info); //just update watch
        }
    }

    /**
     * The end marker is retried through doOnMessageStatus until it succeeds, and that success
     * unbinds the watch.
     */
    void onNavigationInfoRemoved(Context context) {
        sendMessageToWatch(new Message());
        Settings.wcm.garminState.watchAppDeadByBack = false;
    }
}
