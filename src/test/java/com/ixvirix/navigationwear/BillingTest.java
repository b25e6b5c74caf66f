/*
 * Drives premium purchases through MainActivity, with its SimpleBilling recording owned and
 * pending products. It checks the whole chain. A locked switch opens the buy dialog, and a price
 * button requests the purchase. onResume turns owned products into premium flags through
 * SettingsBilling.setPremium. A product that a fresh store object no longer owns switches premium
 * and its setting off again.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvirix.navigationwear.WatchConnectionManager.WatchType;
import com.navigationparser.billing.SimpleBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = NavigationFixture.reset();
        // Installing this one watch manager app gives it a page in the settings pager, which
        // switch_eta and the buy dialog's layout_fitbit refer to.
        AppStart.installApp(Settings.FITBIT_APP_PACKAGE);
    }

    @After
    public void tearDown() {
        Settings.wcm.unbindWatch(context);
    }

    private static View buyDialog(MainActivity activity) {
        // Runs the pending show transaction and idles the main looper, so the dialog exists before
        // its window is read.
        activity.getFragmentManager().executePendingTransactions();
        NavigationFixture.idle();
        DialogFragment buy = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_buy");
        return buy.getDialog().getWindow().getDecorView();
    }

    /** Unpaid, a premium switch opens the buy dialog; its price button asks the store and closes it. */
    @Test
    public void priceButtonPurchasesTheWatchTypeAndCloses() {
        MainActivity activity = NavigationFixture.startApp().activity;
        // The type is not premium yet, so the click opens the buy dialog instead of turning the
        // option on.
        activity.findViewById(R.id.switch_eta).performClick();
        View dialog = buyDialog(activity);

        Button price = dialog.findViewById(R.id.price_fitbit);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_fitbit).getVisibility());
        assertEquals(SimpleBilling.PRICE, price.getText().toString());
        price.performClick();
        // The click dismisses the dialog; running pending transactions makes that removal visible
        // to the tag lookup below.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals("premium_settings_fitbit", activity.getBilling().lastPurchaseRequest);
        assertNull(activity.getFragmentManager().findFragmentByTag("dialog_buy"));
    }

    /** An owned product unlocks its watch type on the next resume and shows its order id; pending shows a notice. */
    @Test
    public void ownedProductUnlocksOnResumeAndPendingShowsNotice() {
        AppStart.installApp(Settings.GARMIN_APP_PACKAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // These are recorded after setup, so the first onResume saw no products; pause then resume
        // runs loadOwnedPurchases again and applies them.
        activity.getBilling().recordOwned("premium_settings_fitbit", "GPA.1234");
        activity.getBilling().recordPending("premium_settings_garmin");
        controller.pause().resume();
        NavigationFixture.idle();

        assertEquals(View.GONE, activity.findViewById(R.id.image_lock_eta).getVisibility());
        Switch eta = activity.findViewById(R.id.switch_eta);
        eta.performClick();
        assertTrue(eta.isChecked());
        assertTrue(Settings.get(WatchType.Fitbit).getShowEta(context));
        // A pending product does not reach setPremium's owned list, so its type stays locked.
        assertFalse(Settings.get(WatchType.Garmin).isPremium(context));

        activity.buy();
        View dialog = buyDialog(activity);
        // For an owned product the teaser shows the order id in place of the price, and for a
        // pending one it shows the pending_teaser text; both price buttons are hidden.
        assertEquals("GPA.1234", ((TextView) dialog.findViewById(R.id.teaser_fitbit)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.price_fitbit).getVisibility());
        assertEquals(context.getString(R.string.pending_teaser), ((TextView) dialog.findViewById(R.id.teaser_garmin)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.price_garmin).getVisibility());
    }

    /** Premium ends when a new launch's store no longer owns the product; its settings are back at the defaults. */
    @Test
    public void premiumEndsWhenTheStoreNoLongerOwnsTheProduct() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getBilling().recordOwned("premium_settings_fitbit", "GPA.1234");
        controller.pause().resume();
        controller.get().findViewById(R.id.switch_eta).performClick();
        assertTrue(Settings.get(WatchType.Fitbit).getShowEta(context));
        controller.pause().stop().destroy();

        // The new activity builds its own SimpleBilling, which has no record of the product owned
        // on the first one, so its resume writes the premium flag false.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationFixture.idle();
        assertFalse(Settings.get(WatchType.Fitbit).isPremium(context));
        // The ETA setting reads false although it was switched on before, so losing premium also
        // drops that setting's value.
        assertFalse(Settings.get(WatchType.Fitbit).getShowEta(context));
        Switch eta = activity.findViewById(R.id.switch_eta);
        assertFalse(eta.isChecked());
        eta.performClick();
        // The switch stays unchecked and the buy dialog opens again for the type.
        assertFalse(eta.isChecked());
        assertEquals(View.VISIBLE, buyDialog(activity).findViewById(R.id.layout_fitbit).getVisibility());
    }

    /** SettingsBilling: the Samsung+Wear OS product unlocks both but not Fitbit; the multi product unlocks every type. */
    @Test
    public void samsungWearosAndMultiProductsUnlockTheirWatchTypes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SimpleBilling billing = controller.get().getBilling();
        // With only the combined product owned, setPremium unlocks the two types it covers. The
        // universal flag follows multi alone, so it stays off.
        billing.recordOwned(SettingsBilling.PREMIUM_SAMSUNG_WEAROS, "GPA.1");
        controller.pause().resume();
        assertTrue(Settings.get(WatchType.Samsung).isPremium(context));
        assertTrue(Settings.get(WatchType.WearOS).isPremium(context));
        assertFalse(Settings.get(WatchType.Fitbit).isPremium(context));
        assertFalse(Settings.universal().isPremium(context));

        // Adding multi makes setPremium write true for every WatchType value, which the loop
        // checks one by one.
        billing.recordOwned(SettingsBilling.PREMIUM_MULTI, "GPA.2");
        controller.pause().resume();
        for (WatchType type : WatchType.values()) {
            assertTrue(type.name(), Settings.get(type).isPremium(context));
        }
    }
}
