/*
 * Stores the app's persisted preferences in one private SharedPreferences file named after the
 * package, alongside a few device and app helpers. Global values such as the usage counter and the
 * notification flags are read and written directly by static methods. Per-watch display options go
 * through WatchSettings instances whose keys carry a prefix. A prefixed instance whose key is
 * unset falls back to the universal instance, which in turn falls back to a fixed default.
 * getValues and getBytes turn one watch type's resolved options plus live navigation data into a
 * fixed sequence of integers, and getDataHash digests such a sequence.
 */
package com.ixvirix.navigationwear;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.util.ArrayUtils;
import com.navigationparser.lib.Parsing.NavigationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Settings {
    /**
     * Application package identifiers. GOOGLE_MAPS_PACKAGE is the one queried by
     * getGoogleMapsVersion, and any of them can be passed to isAppInstalled.
     */
    public static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
    public static final String NAVIGATION_HUD_PACKAGE = "com.ixvirix.demo";
    public static final String SPEEDLIMITS_HUD_PACKAGE = "com.ixvirix.speedlimits";
    public static final String CHARGING_STATIONS_PACKAGE = "com.ixvirix.chargingstations";
    public static final String OSMAND_PACKAGE = "net.osmand";
    public static final String OSMAND_PLUS_PACKAGE = "net.osmand.plus";
    public static final String TESLA_PACKAGE = "com.teslamotors.tesla";
    public static final String TESWEAR_PACKAGE = "app.navigationwear.teswear";
    public static final String SAMSUNG_APP_PACKAGE = "com.samsung.android.app.watchmanager";
    public static final String SAMSUNG_APP_PACKAGE2 = "com.samsung.android.app.watchmanager2";
    public static final String SAMSUNG_ACTIVE_PLUGIN_PACKAGE = "com.samsung.android.gearpplugin";
    public static final String SAMSUNG_ACTIVE2_PLUGIN_PACKAGE = "com.samsung.android.gearrplugin";
    public static final String SAMSUNG_WATCH_PLUGIN_PACKAGE = "com.samsung.android.geargplugin";
    public static final String SAMSUNG_GEARS_PLUGIN_PACKAGE = "com.samsung.android.gearoplugin";
    public static final String SAMSUNG_WATCH3_PLUGIN_PACKAGE = "com.samsung.android.gearnplugin";
    public static final String SAMSUNG_WATCH4_PLUGIN_PACKAGE = "com.samsung.android.waterplugin";
    public static final String SAMSUNG_WATCH5_PLUGIN_PACKAGE = "com.samsung.android.heartplugin";
    public static final String SAMSUNG_WATCH6_PLUGIN_PACKAGE = "com.samsung.wearable.watch6plugin";
    public static final String FITBIT_APP_PACKAGE = "com.fitbit.FitbitMobile";
    public static final String AMAZFIT_APP_PACKAGE = "com.huami.watch.hmwatchmanager";
    public static final String GARMIN_APP_PACKAGE = "com.garmin.android.apps.connectmobile";
    public static final String XIAOMI_APP_PACKAGE = "com.xiaomi.wearable";
    public static final String HUAWEI_APP_PACKAGE = "com.huawei.health";
    public static final String WEAR_OS_APP_PACKAGE = "com.google.android.wearable.app";
    /**
     * Preference key strings are the names that values are saved under, so changing a string
     * orphans any value already stored under the old text. WatchSettings prepends its prefix to
     * the per-watch keys.
     */
    private static final String GOOGLE_NOTIFICATIONS = "google_notifications";
    private static final String GOOGLE_NOTIFICATION_PARSED = "google_notification_parsed";
    private static final String USAGE_COUNTER = "usage_counter";
    private static final String PREMIUM = "premium";
    private static final String SHOW_ETA = "show_eta";
    private static final String SHOW_DEPARTURES = "show_departures";
    private static final String SHOW_DURATION = "show_duration";
    private static final String SHOW_LENGTH = "show_length";
    private static final String SHOW_SPEED = "show_speed";
    private static final String DIM_DISPLAY = "dimm_display";
    private static final String LAYOUT = "layout";
    private static final String PLAY_VOICE = "play_voice";
    private static final String VIBRATION_MODE = "vibration_mode";
    private static final String SHOW_CURRENT_TIME = "show_current_time";
    private static final String SHOW_PROGRESS = "show_progress";
    private static final String AUTOSTART = "autostart";
    private static final String ROTATE_DISPLAY = "rotate_diplay";
    private static final String COLOR_DIRECTION = "color_direction";
    private static final String COLOR_INSTRUCTION = "color_instruction";
    private static final String COLOR_DISTANCE = "color_distance";
    private static final String COLOR_LENGTH = "color_length";
    private static final String COLOR_DURATION = "color_duration";
    private static final String COLOR_ETA = "color_eta";
    private static final String COLOR_TIME = "color_time";
    private static final String COLOR_SPEED = "color_speed";
    private static final String LAUNCHED_NOTIFICATION_SETTINGS = "launched_notification_settings";
    private static final String LAST_SETTINGS_PAGE = "last_settings_page";
    /**
     * These two static fields live as long as the class is loaded and are not persisted, unlike
     * everything else here; the connection manager is created once at class load and shared by all
     * callers.
     */
    public static boolean naviInitialized = false;
    public static WatchConnectionManager wcm = new WatchConnectionManager();
    /**
     * Seven views over the same preferences file. The prefix is prepended to every per-watch key,
     * so an instance with prefix p stores the ETA option under p + "show_eta", while the universal
     * instance uses the bare key.
     */
    private static final WatchSettings watchSettingsUniversal = new WatchSettings("");
    private static final WatchSettings watchSettingsSamsung = new WatchSettings("samsung_");
    private static final WatchSettings watchSettingsFitbit = new WatchSettings("fitbit_");
    private static final WatchSettings watchSettingsAmazfit = new WatchSettings("amazfit_");
    private static final WatchSettings watchSettingsGarmin = new WatchSettings("garmin_");
    private static final WatchSettings watchSettingsWearos = new WatchSettings("wearos_");
    private static final WatchSettings watchSettingsHuawei = new WatchSettings("huawei_");

    /**
     * Returns the installed versionCode of the maps package, or 0 when that package is not found,
     * so callers can treat 0 as absent.
     */
    public static int getGoogleMapsVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(GOOGLE_MAPS_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    /**
     * Reports the application's enabled flag rather than mere presence, so an installed but
     * disabled app yields false. Any lookup failure, including a missing package, also yields
     * false.
     */
    public static boolean isAppInstalled(Context curContext, String packageName) {
        try {
            return curContext.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Read-modify-write that adds one to the stored count. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so an immediate getUsage already
     * sees the new count.
     */
    static void addUsage(Context context) {
        int usageCount = getUsage(context);
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(USAGE_COUNTER, usageCount + 1);
        editor.apply();
    }

    /**
     * A counter that was never written reads as 0.
     */
    static int getUsage(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getInt(USAGE_COUNTER, 0);
    }

    /**
     * Determines if the app has been used often enough that we should ask for a rating.
     *
     * @return true if we should ask for rating
     */
    static boolean askForRating(Context context) {
        // The threshold is strictly greater than 3: counts 0 through 3 give false, so the first
        // true comes after the fourth addUsage call.
        int usageCount = getUsage(context);
        return usageCount > 3;
    }



    /**
     * This flag, the parsed flag and the launched-settings flag below all read as false until
     * first written.
     */
    static boolean showGoogleNotifications(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean(GOOGLE_NOTIFICATIONS, false);
    }

    /**
     * Like the other setters here, uses apply(), so later reads in this process see the value
     * immediately even before it reaches disk.
     */
    public static void setShowGoogleNotifications(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(GOOGLE_NOTIFICATIONS, value);
        editor.apply();
    }

    static boolean wasGoogleNotificationParsed(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean(GOOGLE_NOTIFICATION_PARSED, false);
    }

    public static void setWasGoogleNotificationParsed(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(GOOGLE_NOTIFICATION_PARSED, value);
        editor.apply();
    }

    static void setLaunchedNotificationSettings(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(LAUNCHED_NOTIFICATION_SETTINGS, value);
        editor.apply();
    }

    static boolean getLaunchedNotificationSettings(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean(LAUNCHED_NOTIFICATION_SETTINGS, false);
    }

    /**
     * Collects the watch types whose resolved premium flag is true, always in the same order. A
     * prefixed instance without its own stored flag inherits the universal one, so setting only
     * the universal flag lists all six types, except any that have stored their own false.
     */
    public static List<WatchConnectionManager.WatchType> getPremium(Context context) {
        List<WatchConnectionManager.WatchType> watchList = new ArrayList<>();
        if (watchSettingsSamsung.isPremium(context)) watchList.add(WatchConnectionManager.WatchType.Samsung);
        if (watchSettingsFitbit.isPremium(context)) watchList.add(WatchConnectionManager.WatchType.Fitbit);
        if (watchSettingsAmazfit.isPremium(context)) watchList.add(WatchConnectionManager.WatchType.Amazfit);
        if (watchSettingsGarmin.isPremium(context)) watchList.add(WatchConnectionManager.WatchType.Garmin);
        if (watchSettingsWearos.isPremium(context)) watchList.add(WatchConnectionManager.WatchType.WearOS);
        if (watchSettingsHuawei.isPremium(context)) watchList.add(WatchConnectionManager.WatchType.Huawei);
        return watchList;
    }

    /**
     * Maps a watch type to its prefixed instance, and any type not listed falls back to the
     * universal instance. Switching on a null enum value throws NullPointerException.
     */
    public static WatchSettings get(WatchConnectionManager.WatchType watchType) {
        switch (watchType) {
            case Samsung:
                return watchSettingsSamsung;
            case Amazfit:
                return watchSettingsAmazfit;
            case Garmin:
                return watchSettingsGarmin;
            case Fitbit:
                return watchSettingsFitbit;
            case Huawei:
                return watchSettingsHuawei;
            case WearOS:
                return watchSettingsWearos;
        }
        return watchSettingsUniversal;
    }

    public static WatchSettings universal() {
        return watchSettingsUniversal;
    }

    /**
     * Serialises getValues as consecutive 4-byte ints. ByteBuffer writes big-endian by default, so
     * reversing each int first yields little-endian order: value 1 becomes bytes 01 00 00 00, and
     * -1 stays FF FF FF FF. The buffer holds exactly four bytes per value, so the returned array
     * has no slack.
     */
    public static byte[] getBytes(Context context, WatchConnectionManager.WatchType watchType, NavigationInfo navigationInfo, boolean color) {
        List<Integer> values = getValues(context, watchType, navigationInfo, color);
        ByteBuffer buffer = ByteBuffer.allocate(values.size() * Integer.BYTES);
        for (Integer elem : values)
        {
            buffer.putInt(Integer.reverseBytes(elem));
        }
        return buffer.array();
    }

    /**
     * Builds a 20-element record that the receiver must read in this exact order: premium, current
     * time, ETA, duration or departures, length, speed, dim, layout, voice, progress, vibration
     * mode, rotate, then eight colours (direction, instruction, distance, length, duration, ETA,
     * time, speed). Booleans become 1 or 0. navigationInfo must be non-null because its fields are
     * read. The list returned by Arrays.asList has a fixed size.
     */
    public static List<Integer> getValues(Context context, WatchConnectionManager.WatchType watchType, NavigationInfo navigationInfo, boolean color) {

        // Slot 3 depends on isPublicTransport: other routes send the duration flag, and transit
        // routes send the departures flag, so showDuration true and showDepartures false on a
        // transit route gives 0. Slot 9 sends navigationInfo.progress when enabled, else -1. With
        // color false, each colour c becomes (c << 8) | 0xFF, so 0xFF112233 becomes 0x112233FF.
        // With color true, c is sent unchanged.
        return Arrays.asList(
                get(watchType).isPremium(context) ? 1 : 0,
                get(watchType).getShowCurrentTime(context) ? 1 : 0,
                get(watchType).getShowEta(context) ? 1 : 0,
                (get(watchType).getShowDuration(context) && !navigationInfo.isPublicTransport) || (get(watchType).getShowDepartures(context) && navigationInfo.isPublicTransport) ? 1 : 0, // duration value contains departure time
                get(watchType).getShowLength(context) ? 1 : 0,
                get(watchType).getShowSpeed(context) ? 1 : 0,
                get(watchType).getDimDisplay(context) ? 1 : 0,
                get(watchType).getLayout(context),
                get(watchType).getPlayVoice(context) ? 1 : 0,
                get(watchType).getShowProgress(context) ? navigationInfo.progress : -1,
                get(watchType).getVibrationMode(context),
                get(watchType).getRotateDisplay(context) ? 1 : 0,
                (color ? (get(watchType).getDirectionColor(context)) : ((get(watchType).getDirectionColor(context) << 8) | 0xFF)),
                (color ? (get(watchType).getInstructionColor(context)) : ((get(watchType).getInstructionColor(context) << 8) | 0xFF)),
                (color ? (get(watchType).getDistanceColor(context)) : ((get(watchType).getDistanceColor(context) << 8) | 0xFF)),
                (color ? (get(watchType).getLengthColor(context)) : ((get(watchType).getLengthColor(context) << 8) | 0xFF)),
                (color ? (get(watchType).getDurationColor(context)) : ((get(watchType).getDurationColor(context) << 8) | 0xFF)),
                (color ? (get(watchType).getEtaColor(context)) : ((get(watchType).getEtaColor(context) << 8) | 0xFF)),
                (color ? (get(watchType).getTimeColor(context)) : ((get(watchType).getTimeColor(context) << 8) | 0xFF)),
                (color ? (get(watchType).getSpeedColor(context)) : ((get(watchType).getSpeedColor(context) << 8) | 0xFF))
        );
    }

    /**
     * Hashes the integers with MD5 in big-endian order, without the byte reversal getBytes
     * applies, so the result does not digest the getBytes output. The digest is printed as an
     * unsigned hex number with no leading zeros, so the text can be shorter than 32 characters. If
     * MD5 is unavailable, the exception is only logged and the initial value is returned.
     */
    public static String getDataHash(List<Integer> values) {
        String hash = "";
        ByteBuffer buffer = ByteBuffer.allocate(values.size() * Integer.BYTES);
        for (Integer elem : values)
        {
            buffer.putInt(elem);
        }

        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(buffer.array(), 0, buffer.array().length);
            hash = new BigInteger(1,m.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            Log.d("navigationwear_garmin", "getDataHash: " + e.getMessage());
        }

        return hash;
    }

    public static String getCurrentTeaserText(Context context) {
        // Calendar.MONTH is zero-based, so adding one gives 1 for January through 12 for December,
        // in the device's default time zone.
        int month = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MONTH) + 1;
        int[] spring = {3,4,5};
        int[] summer = {6,7,8};
        int[] autumn = {9,10,11};
        // Months 3-5, 6-8 and 9-11 pick the spring, summer and autumn texts. Months 12, 1 and 2
        // match none of the arrays and fall through to winter, so January gives 1 and the winter
        // text.
        if (ArrayUtils.contains(spring, month))
            return context.getString(R.string.teaser_buy_spring);
        else if (ArrayUtils.contains(summer, month))
            return context.getString(R.string.teaser_buy_summer);
        else if (ArrayUtils.contains(autumn, month))
            return context.getString(R.string.teaser_buy_autumn);
        return context.getString(R.string.teaser_buy_winter);
    }

    /**
     * Renders the view through its drawing cache and writes a PNG named screenshot.png into the
     * app cache directory, replacing any earlier file. Every exception is swallowed, so a missing
     * or stale file is the only sign that a call failed.
     */
    public static void takeScreenshot(Context context, View view) {
        try {
            view.setDrawingCacheEnabled(true);
            // The bitmap is created while the cache is still enabled, because disabling it on the
            // next line releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            File imageFile = new File(context.getCacheDir() + "/screenshot.png");
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

        } catch (Exception e) {
        }
    }

    /**
     * In each part, every character outside letters, digits and underscore becomes '_', and the
     * two parts are joined by a double underscore; manufacturer "Acme Co" with model "X-1" gives
     * "Acme_Co__X_1".
     */
    public static String getPhoneModel() {
        return Build.MANUFACTURER.replaceAll("[^a-zA-Z0-9_]", "_") + "__" + Build.MODEL.replaceAll("[^a-zA-Z0-9_]", "_");
    }

    /**
     * Typed accessors for one watch's options in the shared preferences file. Every key is prefix
     * plus a key constant, and each getter passes a fallback as its default. For a prefixed
     * instance the fallback is the universal instance's resolved value, and for the universal
     * instance it is a fixed constant. So a write on a prefixed instance overrides only that watch
     * type. A write on the universal instance changes every type that has not stored its own
     * value.
     */
    public static class WatchSettings {
        String prefix;

        public WatchSettings(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Turning premium off first removes this instance's premium-only options so they fall back
         * again, then stores false explicitly. Because the flag is now stored, this instance stops
         * inheriting the universal premium flag. Turning premium on leaves existing options as
         * they are.
         */
        public void setPremium(Context context, boolean value) {
            if (!value)
                resetPremiumSettings(context);
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + PREMIUM, value);
            editor.apply();
        }

        /**
         * An unset prefixed flag inherits the universal flag, and an unset universal flag is
         * false.
         */
        public boolean isPremium(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + PREMIUM, !prefix.isEmpty() ? universal().isPremium(context) : false);
        }

        /**
         * Removes the display, layout and colour keys but keeps the premium, current time,
         * vibration mode and autostart keys. Removed prefixed keys resolve to the universal values
         * again, and removed universal keys resolve to the fixed defaults. All removals are
         * committed together in a single apply().
         */
        public void resetPremiumSettings(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.remove(prefix + SHOW_ETA);
            editor.remove(prefix + SHOW_DEPARTURES);
            editor.remove(prefix + SHOW_PROGRESS);
            editor.remove(prefix + SHOW_DURATION);
            editor.remove(prefix + SHOW_LENGTH);
            editor.remove(prefix + SHOW_SPEED);
            editor.remove(prefix + DIM_DISPLAY);
            editor.remove(prefix + LAYOUT);
            editor.remove(prefix + PLAY_VOICE);
            editor.remove(prefix + ROTATE_DISPLAY);
            editor.remove(prefix + COLOR_DIRECTION);
            editor.remove(prefix + COLOR_INSTRUCTION);
            editor.remove(prefix + COLOR_DISTANCE);
            editor.remove(prefix + COLOR_LENGTH);
            editor.remove(prefix + COLOR_DURATION);
            editor.remove(prefix + COLOR_ETA);
            editor.remove(prefix + COLOR_TIME);
            editor.remove(prefix + COLOR_SPEED);

            editor.apply();
        }

        public void setShowCurrentTime(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + SHOW_CURRENT_TIME, value);
            editor.apply();
        }

        /**
         * Current time and autostart default to true at the universal level, unlike the other
         * boolean options here, which default to false.
         */
        public boolean getShowCurrentTime(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + SHOW_CURRENT_TIME, prefix.isEmpty() ? true : universal().getShowCurrentTime(context));
        }

        public void setShowEta(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + SHOW_ETA, value);
            editor.apply();
        }

        public boolean getShowEta(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + SHOW_ETA, !prefix.isEmpty() ? universal().getShowEta(context) : false);
        }

        public void setShowDepartures(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + SHOW_DEPARTURES, value);
            editor.apply();
        }

        /**
         * getValues reads this flag only for public transport routes, where it takes the place of
         * the duration flag.
         */
        public boolean getShowDepartures(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + SHOW_DEPARTURES, !prefix.isEmpty() ? universal().getShowDepartures(context) : false);
        }

        public void setShowProgress(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + SHOW_PROGRESS, value);
            editor.apply();
        }

        /**
         * When true, getValues sends the route's progress value. When false, it sends -1.
         */
        public boolean getShowProgress(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + SHOW_PROGRESS, !prefix.isEmpty() ? universal().getShowProgress(context) : false);
        }

        public void setShowDuration(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + SHOW_DURATION, value);
            editor.apply();
        }

        /**
         * getValues reads this flag only for routes that are not public transport.
         */
        public boolean getShowDuration(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + SHOW_DURATION, !prefix.isEmpty() ? universal().getShowDuration(context) : false);
        }

        public void setShowLength(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + SHOW_LENGTH, value);
            editor.apply();
        }

        public boolean getShowLength(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + SHOW_LENGTH, !prefix.isEmpty() ? universal().getShowLength(context) : false);
        }

        public void setShowSpeed(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + SHOW_SPEED, value);
            editor.apply();
        }

        public boolean getShowSpeed(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + SHOW_SPEED, !prefix.isEmpty() ? universal().getShowSpeed(context) : false);
        }

        public void setDimDisplay(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + DIM_DISPLAY, value);
            editor.apply();
        }

        public boolean getDimDisplay(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + DIM_DISPLAY, !prefix.isEmpty() ? universal().getDimDisplay(context) : false);
        }

        public void setLayout(Context context, int value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(prefix + LAYOUT, value);
            editor.apply();
        }

        /**
         * Integer option that defaults to 0 at the universal level and is sent unchanged in slot 7
         * of getValues.
         */
        public int getLayout(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getInt(prefix + LAYOUT, !prefix.isEmpty() ? universal().getLayout(context) : 0);
        }

        public void setPlayVoice(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + PLAY_VOICE, value);
            editor.apply();
        }

        public boolean getPlayVoice(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + PLAY_VOICE, !prefix.isEmpty() ? universal().getPlayVoice(context) : false);
        }

        public void setAutostart(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + AUTOSTART, value);
            editor.apply();
        }

        /**
         * Autostart is stored per instance, but it is not part of the record that getValues
         * builds.
         */
        public boolean getAutostart(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + AUTOSTART, prefix.isEmpty() ? true : universal().getAutostart(context));
        }

        public void setVibrationMode(Context context, int value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(prefix + VIBRATION_MODE, value);
            editor.apply();
        }

        /**
         * The universal default is 1, and prefixed instances inherit the universal value. The
         * integer is sent unchanged in slot 10 of getValues.
         */
        public int getVibrationMode(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getInt(prefix + VIBRATION_MODE, prefix.isEmpty() ? 1 : universal().getVibrationMode(context));
        }

        public void setRotateDisplay(Context context, boolean value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(prefix + ROTATE_DISPLAY, value);
            editor.apply();
        }

        public boolean getRotateDisplay(Context context) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return settings.getBoolean(prefix + ROTATE_DISPLAY, !prefix.isEmpty() ? universal().getRotateDisplay(context) : false);
        }

        /**
         * Each colour accessor joins this instance's prefix to its key constant and delegates to
         * getColor or setColor, which hold the fallback logic.
         */
        public int getDirectionColor(Context context) {
            return getColor(context, prefix + COLOR_DIRECTION);
        }

        public void setDirectionColor(Context context, int value) {
            setColor(context, prefix + COLOR_DIRECTION, value);
        }

        public int getInstructionColor(Context context) {
            return getColor(context, prefix + COLOR_INSTRUCTION);
        }

        public void setInstructionColor(Context context, int value) {
            setColor(context, prefix + COLOR_INSTRUCTION, value);
        }

        public int getDistanceColor(Context context) {
            return getColor(context, prefix + COLOR_DISTANCE);
        }

        public void setDistanceColor(Context context, int value) {
            setColor(context, prefix + COLOR_DISTANCE, value);
        }

        public int getLengthColor(Context context) {
            return getColor(context, prefix + COLOR_LENGTH);
        }

        public void setLengthColor(Context context, int value) {
            setColor(context, prefix + COLOR_LENGTH, value);
        }

        public int getDurationColor(Context context) {
            return getColor(context, prefix + COLOR_DURATION);
        }

        public void setDurationColor(Context context, int value) {
            setColor(context, prefix + COLOR_DURATION, value);
        }

        public int getEtaColor(Context context) {
            return getColor(context, prefix + COLOR_ETA);
        }

        public void setEtaColor(Context context, int value) {
            setColor(context, prefix + COLOR_ETA, value);
        }

        public int getTimeColor(Context context) {
            return getColor(context, prefix + COLOR_TIME);
        }

        public void setTimeColor(Context context, int value) {
            setColor(context, prefix + COLOR_TIME, value);
        }

        public int getSpeedColor(Context context) {
            return getColor(context, prefix + COLOR_SPEED);
        }

        public void setSpeedColor(Context context, int value) {
            setColor(context, prefix + COLOR_SPEED, value);
        }

        /**
         * Say a prefixed instance is asked for prefix + "color_eta" with nothing stored. The
         * prefix is stripped, and the universal instance looks up "color_eta". If that is also
         * unset, the almostwhite resource colour is returned. Stored values come back exactly as
         * saved.
         */
        public int getColor(Context context, String name) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // name already carries this instance's prefix, which the universal fallback drops. For
            // the universal instance an unset colour is the almostwhite resource.
            return settings.getInt(name, prefix.isEmpty() ? context.getResources().getColor(R.color.almostwhite, null) : universal().getColor(context, name.substring(prefix.length())));
        }

        /**
         * name must already include the prefix, which the named colour setters add. Passing a bare
         * key constant writes the universal key even on a prefixed instance.
         */
        public void setColor(Context context, String name, int value) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(name, value);
            editor.apply();
        }
    }
}
