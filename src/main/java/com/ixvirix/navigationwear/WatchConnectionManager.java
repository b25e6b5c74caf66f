/*
 * Routes navigation events from the NavigationParser library to six watch-platform managers and a
 * debug manager, and keeps one public state object per platform that other code reads and updates.
 * The constructor registers a parser listener whose callbacks all go through the instance held in
 * Settings.wcm, which then forwards each update, removal, bind and unbind to every manager in the
 * same fixed order. Watches that are not premium receive ordinary updates most of the time, but a
 * shared static counter periodically swaps in a copy whose icon, text and distance are replaced by
 * a lock image, a "free" label and a countdown. The installed-app checks decide which platforms
 * are offered, based only on which companion packages are present.
 */
package com.ixvirix.navigationwear;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.navigationparser.lib.NavigationParser;
import com.navigationparser.lib.Parsing.NavigationInfo;
import com.navigationparser.lib.Parsing.NotificationValues;

import java.util.ArrayList;
import java.util.List;

public class WatchConnectionManager {
    /**
     * Two Samsung states are kept; getConnectedWatchNames reports names from the second only when
     * the first has none.
     */
    public SamsungState samsungState1 = new SamsungState();
    public SamsungState samsungState2 = new SamsungState();
    public FitbitState fitbitState = new FitbitState();
    public AmazfitState amazfitState = new AmazfitState();
    public GarminState garminState = new GarminState();
    public WearOsState wearosState = new WearOsState();
    public HuaweiState huaweiState = new HuaweiState();
    private final AmazfitManager amazfit = new AmazfitManager();
    private final FitbitManager fitbit = new FitbitManager();
    private final SapServiceManager samsung = new SapServiceManager();
    private final ConnectIQManager garmin = new ConnectIQManager();
    private final WearOsManager wearos = new WearOsManager();
    private final WearEngineManager huawei = new WearEngineManager();
    public final DebugManager debug = new DebugManager();
    /**
     * Bagging lasts BAGGING_TIME + 1 updates, because the countdown runs from 10 down to 0
     * inclusive.
     */
    private static final int BAGGING_TIME = 10;
    private static final int MAX_NON_BAGGING_TICKS = 60;
    /**
     * Static, so the cycle counter is shared by every instance and survives a new manager being
     * built; it counts calls to onNavigationInfo, not watches.
     */
    private static int nonBaggingTicks = 0;

    public enum WatchType { Samsung, Fitbit, Amazfit, Garmin, WearOS, Huawei}
    public static class SamsungState {
        public List<String> watchNames = new ArrayList<>();
        public boolean watchFound = true;
        public boolean appFound = true;

        /**
         * Unlike FitbitState, where it starts true, the watch app is assumed not alive until
         * reported otherwise.
         */
        public boolean watchAppIsAlive = false;
        public boolean watchAppDeadByBack = false;

        /**
         * True only when one of the two Samsung host apps is installed and also at least one of
         * the five plugin packages listed here.
         */
        public static boolean isTizenWatchManagerInstalled(Context context) {
            return (Settings.isAppInstalled(context, Settings.SAMSUNG_APP_PACKAGE) ||
                    Settings.isAppInstalled(context, Settings.SAMSUNG_APP_PACKAGE2)) &&
                    (Settings.isAppInstalled(context, Settings.SAMSUNG_ACTIVE2_PLUGIN_PACKAGE) ||
                            Settings.isAppInstalled(context, Settings.SAMSUNG_WATCH_PLUGIN_PACKAGE) ||
                            Settings.isAppInstalled(context, Settings.SAMSUNG_WATCH3_PLUGIN_PACKAGE) ||
                            Settings.isAppInstalled(context, Settings.SAMSUNG_GEARS_PLUGIN_PACKAGE) ||
                            Settings.isAppInstalled(context, Settings.SAMSUNG_ACTIVE_PLUGIN_PACKAGE));
        }

        /**
         * Same host requirement, but with the three newer plugin packages; a phone with only these
         * plugins is counted under WearOS, not Samsung, in getInstalledWatchManagers.
         */
        public static boolean isWearosWatchManagerInstalled(Context context) {
            return (Settings.isAppInstalled(context, Settings.SAMSUNG_APP_PACKAGE) ||
                    Settings.isAppInstalled(context, Settings.SAMSUNG_APP_PACKAGE2)) &&
                    (Settings.isAppInstalled(context, Settings.SAMSUNG_WATCH4_PLUGIN_PACKAGE) ||
                            Settings.isAppInstalled(context, Settings.SAMSUNG_WATCH5_PLUGIN_PACKAGE) ||
                            Settings.isAppInstalled(context, Settings.SAMSUNG_WATCH6_PLUGIN_PACKAGE));
        }
    }

    public static class FitbitState {
        public List<String> watchNames = new ArrayList<>();
        public boolean watchAppIsAlive = true;
        public boolean isWatchManagerInstalled(Context context) {
            return Settings.isAppInstalled(context, Settings.FITBIT_APP_PACKAGE);
        }
    }

    /**
     * The Amazfit companion is served like Fitbit's (AmazfitManager extends FitbitManager), so its
     * state has Fitbit's fields.
     */
    public static class AmazfitState extends FitbitState {
        /**
         * Only the package checked differs from Fitbit.
         */
        @Override
        public boolean isWatchManagerInstalled(Context context) {
            return Settings.isAppInstalled(context, Settings.AMAZFIT_APP_PACKAGE);
        }
    }

    /**
     * An inner, not static, class so that openAppStore can reach the enclosing instance's Garmin
     * manager; it can only be created through a WatchConnectionManager.
     */
    public class GarminState {
        public List<String> watchNames = new ArrayList<>();
        public boolean watchFound = true;
        public boolean appFound = true;
        public boolean watchAppIsAlive = false;
        public boolean watchAppDeadByBack = false;
        public boolean blockedGarminConnect = false;

        public boolean isWatchManagerInstalled(Context context) {
            return Settings.isAppInstalled(context, Settings.GARMIN_APP_PACKAGE);
        }

        public void openAppStore(Context context) {
            garmin.openAppStore(context);
        }
    }

    public class WearOsState {
        public List<String> watchNames = new ArrayList<>();
        public boolean watchFound = true;
        public boolean appFound = true;
        public boolean watchAppIsAlive = false;
        public boolean watchAppDeadByBack = false;

        public void openAppStore(Context context) {
            wearos.openAppStore(context);
        }

        public boolean isWatchManagerInstalled(Context context) {
            // Counts the Samsung host with a newer plugin as a WearOS manager, alongside the plain
            // WearOS and Xiaomi apps.
            return (Settings.isAppInstalled(context, Settings.WEAR_OS_APP_PACKAGE) ||
                    SamsungState.isWearosWatchManagerInstalled(context) ||
                    Settings.isAppInstalled(context, Settings.XIAOMI_APP_PACKAGE)
            );
        }

        /**
         * Like isWatchManagerInstalled but without the Samsung route, so it is true only for the
         * WearOS or Xiaomi app.
         */
        public boolean isPureWatchManagerInstalled(Context context) {
            return (Settings.isAppInstalled(context, Settings.WEAR_OS_APP_PACKAGE) ||
                    Settings.isAppInstalled(context, Settings.XIAOMI_APP_PACKAGE)
            );
        }
    }

    public class HuaweiState {
        public List<String> watchNames = new ArrayList<>();
        public boolean wearEngineConnected = true;
        public boolean permissionsGranted = true;
        public boolean watchFound = true;
        public boolean appFound = true;
        public boolean watchAppIsAlive = false;
        public boolean watchAppDeadByBack = false;

        public void requestPermissions(Context context) {
            huawei.requestPermissions(context);
        }

        public void openAppStore(Context context) {
        }

        public boolean isWatchManagerInstalled(Context context) {
            return Settings.isAppInstalled(context, Settings.HUAWEI_APP_PACKAGE);
        }
    }

    /**
     * Each check is independent, so several types can be returned, in enum order; an empty list
     * means no supported companion app was found.
     */
    public List<WatchType> getInstalledWatchManagers(Context context) {
        List<WatchType> list = new ArrayList<>();
        if (SamsungState.isTizenWatchManagerInstalled(context))
            list.add(WatchType.Samsung);
        if (fitbitState.isWatchManagerInstalled(context))
            list.add(WatchType.Fitbit);
        if (amazfitState.isWatchManagerInstalled(context))
            list.add(WatchType.Amazfit);
        if (garminState.isWatchManagerInstalled(context))
            list.add(WatchType.Garmin);
        if (wearosState.isWatchManagerInstalled(context))
            list.add(WatchType.WearOS);
        if (huaweiState.isWatchManagerInstalled(context))
            list.add(WatchType.Huawei);
        return list;
    }

    /**
     * Reads the states of the Settings.wcm instance rather than this object's own fields.
     */
    public List<String> getConnectedWatchNames() {
        List<String> list = new ArrayList<>();
        list.addAll(Settings.wcm.samsungState1.watchNames);
        if (Settings.wcm.samsungState1.watchNames.isEmpty())
            list.addAll(Settings.wcm.samsungState2.watchNames);
        list.addAll(Settings.wcm.fitbitState.watchNames);
        list.addAll(Settings.wcm.amazfitState.watchNames);
        list.addAll(Settings.wcm.wearosState.watchNames);
        list.addAll(Settings.wcm.garminState.watchNames);
        list.addAll(Settings.wcm.huaweiState.watchNames);
        return list;
    }

    public WatchConnectionManager() {
        // Every callback forwards to Settings.wcm, so events reach whichever instance that field
        // holds when they arrive.
        NavigationParser.instance().setListener(new NavigationParser.Listener() {
            @Override
            public void onNavigationInfo(Context context, NavigationInfo info) {
                Settings.wcm.onNavigationInfo(context, info);
            }

            @Override
            public void onNavigationInfoRemoved(Context context) {
                Settings.wcm.onNavigationInfoRemoved(context);
            }

            @Override
            public void onNotificationValues(Context context, NotificationValues notificationValues) {
                Settings.wcm.onNotificationValues(context, notificationValues);
            }
            @Override
            public void onParsingSuccess(Context context) {
                // Once a notification has been parsed successfully, stops showing Google
                // notifications and records that parsing worked.
                Settings.setShowGoogleNotifications(context, false);
                Settings.setWasGoogleNotificationParsed(context, true);
            }
            @Override
            public void onServiceDestroyed(Context context) {
                Settings.wcm.unbindWatch(context);
            }

            @Override
            public void onServiceConnected(Context context) {
                // One-shot flag: it is cleared before MainActivity is launched, so the activity
                // reopens only on the first connection after the user was sent to the notification
                // settings.
                if (Settings.getLaunchedNotificationSettings(context)) {
                    Settings.setLaunchedNotificationSettings(context, false);
                    Intent dialogIntent = new Intent(context, MainActivity.class);
                    // Starting an activity from a non-Activity context requires a new task.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(dialogIntent);
                }
            }

            @Override
            public void onCommandReceived(Context context, Intent serviceIntent) {
                // Only the "bind" command is handled, with patternsOnly false; any exception is
                // logged and swallowed so it does not escape the notification service callback.
                try {
                    String command = serviceIntent.getStringExtra("command");
                    if (command != null && command.equals("bind")) {
                        Settings.wcm.bindWatch(context, false);
                    }
                } catch (Exception e) {
                    Log.e("navigationwear", "Exception in notification service: " + e.getMessage());
                }
            }
        });
    }

    void onStateUpdated(Context context) {
        // Broadcasts a STATE action with state "updated" so that receivers can refresh what they
        // show.
        Intent intent = new Intent("com.navigationparser.lib.STATE");
        intent.putExtra("state", "updated");
        context.sendBroadcast(intent);
    }

    /**
     * Passes patternsOnly unchanged to all six managers in a fixed order.
     */
    void bindWatch(Context context, boolean patternsOnly) {
        samsung.bindWatch(context, patternsOnly);
        fitbit.bindWatch(context, patternsOnly);
        amazfit.bindWatch(context, patternsOnly);
        garmin.bindWatch(context, patternsOnly);
        wearos.bindWatch(context, patternsOnly);
        huawei.bindWatch(context, patternsOnly);
    }

    void unbindWatch(Context context) {
        samsung.unbindWatch(context);
        fitbit.unbindWatch(context);
        amazfit.unbindWatch(context);
        garmin.unbindWatch(context);
        wearos.unbindWatch(context);
        huawei.unbindWatch(context);
    }

    void onNavigationInfo(Context context, NavigationInfo info) {
        // Called once per update, so the shared bagging counter advances by one however many
        // watches are connected.
        NavigationInfo baggedInfo = doBagging(context, info);
        // Premium watches get the untouched info; the others get baggedInfo, which is the same
        // object as info outside the bagging window.
        samsung.onNavigationInfo(context, Settings.get(WatchType.Samsung).isPremium(context) ? info : baggedInfo);
        fitbit.onNavigationInfo(context, Settings.get(WatchType.Fitbit).isPremium(context) ? info : baggedInfo);
        amazfit.onNavigationInfo(context, Settings.get(WatchType.Amazfit).isPremium(context) ? info : baggedInfo);
        garmin.onNavigationInfo(context, Settings.get(WatchType.Garmin).isPremium(context) ? info : baggedInfo);
        wearos.onNavigationInfo(context, Settings.get(WatchType.WearOS).isPremium(context) ? info : baggedInfo);
        huawei.onNavigationInfo(context, Settings.get(WatchType.Huawei).isPremium(context) ? info : baggedInfo);
        // Debug always receives the original info, never the locked copy.
        debug.onNavigationInfo(context, info);
    }

    void onNotificationValues(Context context, NotificationValues notificationValues) {
        // Notification values go only to the debug manager.
        debug.onNotificationValues(context, notificationValues);
    }

    void onNavigationInfoRemoved(Context context) {
        samsung.onNavigationInfoRemoved(context);
        fitbit.onNavigationInfoRemoved(context);
        amazfit.onNavigationInfoRemoved(context);
        garmin.onNavigationInfoRemoved(context);
        wearos.onNavigationInfoRemoved(context);
        huawei.onNavigationInfoRemoved(context);
        debug.onNavigationInfoRemoved(context);
    }

    // After a run of normal updates, non-premium watches get a locked copy with a countdown for a few updates
    private NavigationInfo doBagging(Context context, NavigationInfo info) {
        // Trace: calls 1 to 59 return info unchanged; call 60 sends countdown 10, call 61 sends 9,
        // and so on until call 70 sends 0 and resets the counter, so call 71 starts a new cycle at
        // 1.
        ++nonBaggingTicks;
        if (nonBaggingTicks >= MAX_NON_BAGGING_TICKS) {
            // Copies before editing so that the object passed to premium watches and debug keeps
            // its real values.
            info = info.getCopy();
            setBaggingMode(context, info, BAGGING_TIME - (nonBaggingTicks - MAX_NON_BAGGING_TICKS));
            if (nonBaggingTicks - MAX_NON_BAGGING_TICKS >= BAGGING_TIME)
                nonBaggingTicks = 0;
        }
        return info;
    }

    /**
     * Created on first use and then shared by all instances, so later calls reuse the same 200 by
     * 200 bitmap.
     */
    private static Bitmap lockBitmap = null;

    private Bitmap getLockBitmap(Context context) {
        if (lockBitmap == null) {
            lockBitmap = getBitmapFromVectorDrawable(context, R.drawable.ic_lock, 200, 200);
        }
        return lockBitmap;
    }
    private Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int width, int height) {
        Drawable drawable = context.getDrawable(drawableId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Stretches the vector drawable to the full bitmap size before it is drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Overwrites the icon with the lock bitmap, the sign text with the "free" string resource, and
     * the distance with the countdown number as text, for example "7".
     */
    private void setBaggingMode(Context context, NavigationInfo info, int value) {
        info.bitmap = getLockBitmap(context);
        info.signs = context.getResources().getString(R.string.free);
        info.distance = String.valueOf(value);
    }
}
