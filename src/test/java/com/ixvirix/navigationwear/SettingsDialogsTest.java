/*
 * Robolectric tests of the settings pager and its dialogs. Each page is looked up in the child
 * fragment manager of the settings container, while the dialogs live in the activity's framework
 * fragment manager under tags such as "dialog_buy" and "dialog_layout". Each test installs manager
 * packages before starting the app, clicks page rows or dialog items, settles pending transactions
 * and the main looper, and then checks Settings for the page's watch type. The last test recreates
 * the activity to check that the dialogs return and still write for the right type.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixvirix.navigationwear.Dialogs.SettingsPageFragment;
import com.ixvirix.navigationwear.Layouts.LayoutBasic;
import com.ixvirix.navigationwear.Layouts.LayoutRound;
import com.ixvirix.navigationwear.WatchConnectionManager.WatchType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = NavigationFixture.reset();
    }

    @After
    public void tearDown() {
        // Settings.wcm is static and outlives the activity, so the watch is unbound after each
        // test.
        Settings.wcm.unbindWatch(context);
    }

    /**
     * Finds a page by the tag "f" plus its position; a page that has not been created yet gives
     * null.
     */
    private static Fragment page(MainActivity activity, int position) {
        FragmentManager pages = activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container).getChildFragmentManager();
        return pages.findFragmentByTag("f" + position);
    }

    /**
     * Dialog shows and dismissals are fragment transactions, so they are executed and posted
     * main-looper work is run before the next lookup or assertion.
     */
    private static void settle(MainActivity activity) {
        activity.getFragmentManager().executePendingTransactions();
        NavigationFixture.idle();
    }

    /** One page per installed watch manager, in order, each for its own watch type. */
    @Test
    public void pagerHasAPagePerWatchManagerInOrder() {
        AppStart.installApp(Settings.FITBIT_APP_PACKAGE);
        AppStart.installApp(Settings.GARMIN_APP_PACKAGE);
        // The packages are installed before the start so that the pages built at start include
        // both managers, with Fitbit at position 0 and Garmin at position 1.
        MainActivity activity = NavigationFixture.startApp().activity;

        Fragment fitbit = page(activity, 0);
        Fragment garmin = page(activity, 1);
        assertTrue(fitbit instanceof SettingsPageFragment);
        assertEquals(WatchType.Fitbit.ordinal(), fitbit.getArguments().getInt(SettingsPageFragment.WATCH_TYPE));
        assertEquals(WatchType.Garmin.ordinal(), garmin.getArguments().getInt(SettingsPageFragment.WATCH_TYPE));
        // The layouts row is hidden on the Fitbit page, while the Huawei page in the layout test
        // shows it.
        assertEquals(View.GONE, fitbit.getView().findViewById(R.id.layouts).getVisibility());
    }

    /** A vibration pick on one page is stored for that watch type only. */
    @Test
    public void vibrationPickIsStoredForThePageWatchTypeOnly() {
        AppStart.installApp(Settings.FITBIT_APP_PACKAGE);
        AppStart.installApp(Settings.GARMIN_APP_PACKAGE);
        MainActivity activity = NavigationFixture.startApp().activity;

        page(activity, 0).getView().findViewById(R.id.vibration_view).performClick();
        settle(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third item, which stores 2 for Fitbit, while Garmin keeps 1, the value its
        // vibration mode reads with nothing stored for it; the pick also closes the dialog.
        shadowOf(dialog).clickOnItem(2);
        settle(activity);

        assertEquals(2, Settings.get(WatchType.Fitbit).getVibrationMode(context));
        assertEquals(1, Settings.get(WatchType.Garmin).getVibrationMode(context));
        assertFalse(dialog.isShowing());
    }

    /** The "more" link of a buy card opens the devices dialog. */
    @Test
    public void buyCardMoreLinkOpensTheDevicesDialog() {
        AppStart.installApp(Settings.FITBIT_APP_PACKAGE);
        MainActivity activity = NavigationFixture.startApp().activity;
        activity.buy();
        settle(activity);
        // The buy card is read from the decor view of the dialog held by the "dialog_buy"
        // fragment.
        View buy = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_buy")).getDialog().getWindow().getDecorView();

        TextView description = buy.findViewById(R.id.description_fitbit);
        Spanned text = (Spanned) description.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one clickable span must exist, and it must cover just the "more" text.
        assertEquals(1, links.length);
        assertEquals(context.getString(R.string.more), text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Calling onClick on the span acts as a tap on the link, with no touch event.
        links[0].onClick(description);
        settle(activity);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog_devices"));
    }

    /** The layout dialog selects basic; round asks to buy while unpaid and changes nothing. */
    @Test
    public void layoutDialogSelectsBasicAndRoundAsksToBuy() {
        AppStart.installApp(Settings.HUAWEI_APP_PACKAGE);
        MainActivity activity = NavigationFixture.startApp().activity;
        // Set after the start, whose resume resets an unpaid type's premium settings.
        Settings.get(WatchType.Huawei).setLayout(context, 1);

        View row = page(activity, 0).getView().findViewById(R.id.layouts);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        settle(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LayoutBasic basic = dialog.findViewById(R.id.layout_basic);
        LayoutRound round = dialog.findViewById(R.id.layout_round);
        // Layout 1, stored just before, shows as round; basic stays unselected.
        assertTrue(round.isSelected());
        assertFalse(basic.isSelected());

        // A basic click updates both the selection and the stored layout, 0, at once, with no
        // settle needed.
        basic.performClick();
        assertTrue(basic.isSelected());
        assertFalse(round.isSelected());
        assertEquals(0, Settings.get(WatchType.Huawei).getLayout(context));

        // While Huawei is unpaid, a round click leaves round unselected and the layout at 0, and
        // it adds the buy dialog under "dialog_buy".
        round.performClick();
        settle(activity);
        assertFalse(round.isSelected());
        assertEquals(0, Settings.get(WatchType.Huawei).getLayout(context));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog_buy"));
    }

    /** The layout and vibration dialogs come back after a rotation for the page's watch type. */
    @Test
    public void layoutAndVibrationDialogsComeBackAfterARotation() {
        AppStart.installApp(Settings.HUAWEI_APP_PACKAGE);
        // The activity is built through a controller rather than the fixture so that it can be
        // recreated below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationFixture.idle();
        page(controller.get(), 0).getView().findViewById(R.id.layouts).performClick();
        page(controller.get(), 0).getView().findViewById(R.id.vibration_view).performClick();
        settle(controller.get());

        // Both dialogs were opened before recreate, so they must come back from the framework
        // fragment manager under their tags.
        controller.recreate();
        settle(controller.get());
        android.app.FragmentManager manager = controller.get().getFragmentManager();
        AlertDialog vibration = (AlertDialog) ((DialogFragment) manager.findFragmentByTag("dialog_vibration")).getDialog();
        // The third item of the restored vibration dialog still writes 2 for Huawei, the page's
        // type.
        shadowOf(vibration).clickOnItem(2);
        assertEquals(2, Settings.get(WatchType.Huawei).getVibrationMode(context));
        // Huawei is made premium first, so the round click on the restored layout dialog is
        // accepted and stores 1.
        Settings.get(WatchType.Huawei).setPremium(context, true);
        AlertDialog layouts = (AlertDialog) ((DialogFragment) manager.findFragmentByTag("dialog_layout")).getDialog();
        layouts.findViewById(R.id.layout_round).performClick();
        assertEquals(1, Settings.get(WatchType.Huawei).getLayout(context));
    }
}
