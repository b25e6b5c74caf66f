// Replacement for the maker's navigation parser library: the notification listener that reads
// Google Maps navigation notifications and reports them through NavigationParser's listener.
package com.navigationparser.lib;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.navigationparser.lib.Parsing.NavigationInfo;
import com.navigationparser.lib.Parsing.NotificationValues;

/**
 * Only notifications whose package is {@link #MAPS_PACKAGE} are read; all others are ignored.
 *
 * Field mapping (Notification -> NotificationValues -> NavigationInfo; a missing part becomes ""):
 *   EXTRA_TITLE      "300 m"        -> distance "300", units "m" (a leading number, the rest is the
 *                                      units; a title without a leading number is all distance)
 *   EXTRA_TEXT       "Turn right onto Main St" -> signs (the instruction)
 *   EXTRA_SUB_TEXT   "12 min · 5.2 km · ETA 10:42", split at "·" or "•"; each part by its form:
 *                      "ETA 10:42" or "10:42 ETA"         -> eta "10:42"
 *                      "Departs 10:30"                     -> duration "10:30", isPublicTransport
 *                      number + m/km/ft/mi/yd, "5.2 km"    -> length "5.2 km"
 *                      the first other part, "12 min"      -> duration (unless a departure is set)
 *   EXTRA_PROGRESS / EXTRA_PROGRESS_MAX -> progress = 100 * progress / max, clamped to 0..100;
 *                                          -1 when max is absent or 0
 *   large icon (getLargeIcon(), else extras' EXTRA_LARGE_ICON as Bitmap or Icon) -> bitmap (or null)
 * Public transport rule: a sub-text part starting with "Departs". Otherwise it is driving.
 * Directions are present when signs is not empty.
 *
 * onNotificationPosted: notificationValues is always replaced and onNotificationValues is called;
 * when the notification has directions, navigationInfo is replaced, then onParsingSuccess and
 * onNavigationInfo are called. Without directions navigationInfo keeps its previous value.
 * onNotificationRemoved (Maps package): navigationInfo becomes null, then onNavigationInfoRemoved.
 */
public class NotificationService extends NotificationListenerService {

    static final String MAPS_PACKAGE = "com.google.android.apps.maps";

    public static NavigationInfo navigationInfo;
    public static NotificationValues notificationValues;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || !MAPS_PACKAGE.equals(sbn.getPackageName())) {
            return;
        }
        NotificationValues values = new NotificationValues(this, sbn);
        NavigationInfo info = Parsing.parse(values);
        notificationValues = values;
        if (info.hasDirections()) {
            navigationInfo = info;
        }
        NavigationParser.Listener listener = NavigationParser.instance().getListener();
        if (listener == null) {
            return;
        }
        listener.onNotificationValues(this, values);
        if (info.hasDirections()) {
            listener.onParsingSuccess(this);
            listener.onNavigationInfo(this, info);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null || !MAPS_PACKAGE.equals(sbn.getPackageName())) {
            return;
        }
        navigationInfo = null;
        NavigationParser.Listener listener = NavigationParser.instance().getListener();
        if (listener != null) {
            listener.onNavigationInfoRemoved(this);
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        NavigationParser.Listener listener = NavigationParser.instance().getListener();
        if (listener != null) {
            listener.onServiceConnected(this);
        }
    }

    @Override
    public void onDestroy() {
        NavigationParser.Listener listener = NavigationParser.instance().getListener();
        if (listener != null) {
            listener.onServiceDestroyed(this);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NavigationParser.Listener listener = NavigationParser.instance().getListener();
        if (intent != null && listener != null) {
            listener.onCommandReceived(this, intent);
        }
        return START_STICKY;
    }
}
