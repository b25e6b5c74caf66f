// Replacement for the maker's navigation parser library: holds the one listener that
// NotificationService reports parsed navigation data and service events to.
package com.navigationparser.lib;

import android.content.Context;
import android.content.Intent;

import com.navigationparser.lib.Parsing.NavigationInfo;
import com.navigationparser.lib.Parsing.NotificationValues;

public class NavigationParser {

    public interface Listener {
        void onNavigationInfo(Context context, NavigationInfo info);

        void onNavigationInfoRemoved(Context context);

        void onNotificationValues(Context context, NotificationValues notificationValues);

        void onParsingSuccess(Context context);

        void onServiceDestroyed(Context context);

        void onServiceConnected(Context context);

        void onCommandReceived(Context context, Intent serviceIntent);
    }

    private static final NavigationParser INSTANCE = new NavigationParser();

    private Listener listener;

    public static NavigationParser instance() {
        return INSTANCE;
    }

    // A later call replaces the earlier listener.
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    Listener getListener() {
        return listener;
    }
}
