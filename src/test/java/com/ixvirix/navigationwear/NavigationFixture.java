package com.ixvirix.navigationwear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.navigationparser.lib.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helpers: a fresh app state, the app's start (MainActivity and the notification service that it
 * sends the bind command to), and Maps navigation notifications built the way Maps posts them.
 */
public class NavigationFixture {
    public MainActivity activity;
    public NotificationService service;

    /** Clears what the app keeps between runs: preferences, the static watch state and the parser's. */
    public static Context reset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        Settings.wcm = new WatchConnectionManager();
        NotificationService.navigationInfo = null;
        NotificationService.notificationValues = null;
        Field ticks = WatchConnectionManager.class.getDeclaredField("nonBaggingTicks");
        ticks.setAccessible(true);
        ticks.setInt(null, 0);
        return context;
    }

    /** Starts the app as a phone would, then the notification service with the intent it was sent. */
    public static NavigationFixture startApp() {
        NavigationFixture app = new NavigationFixture();
        app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent bind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        app.service = Robolectric.buildService(NotificationService.class, bind).create().startCommand(0, 1).get();
        idle();
        return app;
    }

    /** Garmin Connect installed and a connected Garmin stand-in watch that has the watch app. */
    public static IQDevice garminWatch() {
        AppStart.installApp(Settings.GARMIN_APP_PACKAGE);
        IQDevice watch = new IQDevice(1, "Fenix", IQDevice.IQDeviceStatus.CONNECTED);
        watch.appIds.add("YOUR_CONNECTIQ_APP_ID");
        ConnectIQ.knownDevices.add(watch);
        return watch;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small arrow icon: opaque pixels in the upper half, transparent below. */
    public static Bitmap arrow() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 2; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    /** A Maps navigation notification: title the distance, text the instruction, sub-text the rest. */
    public static StatusBarNotification mapsNotification(String title, String text, String subText) {
        Context context = RuntimeEnvironment.getApplication();
        Notification notification = new Notification.Builder(context, "navigation")
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subText)
                .setProgress(200, 50, false)
                .setLargeIcon(arrow())
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setOngoing(true)
                .build();
        return new StatusBarNotification(Settings.GOOGLE_MAPS_PACKAGE, Settings.GOOGLE_MAPS_PACKAGE, 1, null,
                Process.myUid(), 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis());
    }

    /** Posts one navigation update to the running service. */
    public void navigate(String distance) {
        service.onNotificationPosted(mapsNotification(distance, "Turn right onto Main St", "12 min · 5.2 km · ETA 10:42"));
        idle();
    }

    public void endNavigation() {
        service.onNotificationRemoved(mapsNotification("", "", ""));
        idle();
    }
}
