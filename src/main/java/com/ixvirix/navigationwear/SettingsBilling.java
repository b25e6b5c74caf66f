package com.ixvirix.navigationwear;

import android.content.Context;

import com.navigationparser.billing.SimpleBilling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The premium products and the step that turns the owned ones into premium flags.
 */
public class SettingsBilling {
    public static final String PREMIUM_SAMSUNG = "premium_settings_samsung";
    public static final String PREMIUM_SAMSUNG_WEAROS = "premium_settings_samsung_wearos";
    public static final String PREMIUM_FITBIT = "premium_settings_fitbit";
    public static final String PREMIUM_AMAZFIT = "premium_settings_amazfit";
    public static final String PREMIUM_GARMIN = "premium_settings_garmin";
    public static final String PREMIUM_WEAROS = "premium_settings_wearos";
    public static final String PREMIUM_HUAWEI = "premium_settings_huawei";
    public static final String PREMIUM_MULTI = "premium_settings_multi";

    public static List<String> getAllProductIds() {
        return Arrays.asList(PREMIUM_SAMSUNG, PREMIUM_SAMSUNG_WEAROS, PREMIUM_FITBIT, PREMIUM_AMAZFIT,
                PREMIUM_GARMIN, PREMIUM_WEAROS, PREMIUM_HUAWEI, PREMIUM_MULTI);
    }

    /**
     * Writes the universal flag and every watch type's flag from the owned products, so a product that
     * is no longer owned turns its premium off again. A watch type is premium when its own product
     * (premium_settings_ plus its lower-case name), multi, or for Samsung and Wear OS samsung_wearos is
     * owned. Each type's flag is written, so multi has to unlock each type itself.
     */
    static void setPremium(Context context, List<SimpleBilling.OwnedProduct> ownedProducts) {
        List<String> owned = new ArrayList<>();
        for (SimpleBilling.OwnedProduct product : ownedProducts) {
            owned.add(product.productId);
        }
        boolean multi = owned.contains(PREMIUM_MULTI);
        Settings.universal().setPremium(context, multi);
        for (WatchConnectionManager.WatchType type : WatchConnectionManager.WatchType.values()) {
            // Samsung's Wear OS watches run through the Wear OS path.
            boolean samsungWearos = owned.contains(PREMIUM_SAMSUNG_WEAROS)
                    && (type == WatchConnectionManager.WatchType.Samsung || type == WatchConnectionManager.WatchType.WearOS);
            Settings.get(type).setPremium(context, multi || samsungWearos
                    || owned.contains("premium_settings_" + type.name().toLowerCase(Locale.ROOT)));
        }
    }
}
