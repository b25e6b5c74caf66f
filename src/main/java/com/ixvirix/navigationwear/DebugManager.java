package com.ixvirix.navigationwear;

import android.content.Context;

import com.navigationparser.lib.Parsing.NavigationInfo;
import com.navigationparser.lib.Parsing.NotificationValues;

/**
 * Passes navigation data on to the debug dialog while it is open.
 */
public class DebugManager {
    public interface Listener {
        void onNotificationValues(Context context, NotificationValues notificationValues);

        void onNavigationInfo(Context context, NavigationInfo navigationInfo);
    }

    private Listener listener = null;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void onNavigationInfo(Context context, NavigationInfo navigationInfo) {
        if (listener != null)
            listener.onNavigationInfo(context, navigationInfo);
    }

    void onNotificationValues(Context context, NotificationValues notificationValues) {
        if (listener != null)
            listener.onNotificationValues(context, notificationValues);
    }

    /**
     * The end of navigation reaches the listener as null values, which the dialog shows as its
     * no-notification text.
     */
    void onNavigationInfoRemoved(Context context) {
        onNotificationValues(context, null);
    }
}
