package com.ixvirix.navigationwear;

import android.content.Context;

import com.navigationparser.billing.SimpleBilling;

import java.util.Arrays;
import java.util.List;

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
     * Sets premium for each owned product. Only owned products set anything, so a watch type that is
     * not bought keeps falling back to the universal flag.
     */
    static void setPremium(Context context, List<SimpleBilling.OwnedProduct> ownedProducts) {
        for (SimpleBilling.OwnedProduct product : ownedProducts) {
            switch (product.productId) {
                case PREMIUM_SAMSUNG:
                    Settings.get(WatchConnectionManager.WatchType.Samsung).setPremium(context, true);
                    break;
                case PREMIUM_SAMSUNG_WEAROS:
                    // Samsung's Wear OS watches run through the Wear OS path.
                    Settings.get(WatchConnectionManager.WatchType.Samsung).setPremium(context, true);
                    Settings.get(WatchConnectionManager.WatchType.WearOS).setPremium(context, true);
                    break;
                case PREMIUM_FITBIT:
                    Settings.get(WatchConnectionManager.WatchType.Fitbit).setPremium(context, true);
                    break;
                case PREMIUM_AMAZFIT:
                    Settings.get(WatchConnectionManager.WatchType.Amazfit).setPremium(context, true);
                    break;
                case PREMIUM_GARMIN:
                    Settings.get(WatchConnectionManager.WatchType.Garmin).setPremium(context, true);
                    break;
                case PREMIUM_WEAROS:
                    Settings.get(WatchConnectionManager.WatchType.WearOS).setPremium(context, true);
                    break;
                case PREMIUM_HUAWEI:
                    Settings.get(WatchConnectionManager.WatchType.Huawei).setPremium(context, true);
                    break;
                case PREMIUM_MULTI:
                    Settings.universal().setPremium(context, true);
                    break;
            }
        }
    }
}
