/*
 * Robolectric tests of the main screen: each test resets app state, installs the companion package
 * it needs, starts the app, and then changes watch state or clicks a view. The checks cover the
 * state lines, the connected-watch text, started intents and shown dialogs. tearDown unbinds the
 * watch connection that the started app made, so it cannot reach the next test.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = NavigationFixture.reset();
    }

    @After
    public void tearDown() {
        // Unbinds what startApp's bind command set up, so a binding does not outlive the test that
        // made it.
        Settings.wcm.unbindWatch(context);
    }

    /**
     * Robolectric's queue of started activities; each call removes the intent it returns, and null
     * means the queue is empty.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A Garmin watch without its app gets a line whose Install button opens the store. */
    @Test
    public void missingWatchAppLineOpensTheStore() {
        AppStart.installApp(Settings.GARMIN_APP_PACKAGE);
        NavigationFixture app = NavigationFixture.startApp();
        // Set by hand, these flags describe a watch found without its app; onStateUpdated and
        // idling bring them to the screen.
        Settings.wcm.garminState.watchFound = true;
        Settings.wcm.garminState.appFound = false;
        Settings.wcm.onStateUpdated(context);
        NavigationFixture.idle();

        LinearLayout lines = app.activity.findViewById(R.id.layout_watch_state);
        // Two children: the message first, then its Install button.
        assertEquals(2, lines.getChildCount());
        assertEquals(context.getString(R.string.state_no_app, "Garmin"), ((TextView) lines.getChildAt(0)).getText().toString());
        // Drains the intents from app start, so the next one read comes from the click.
        while (nextStarted() != null) { }
        ((Button) lines.getChildAt(1)).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://apps.garmin.com/"));
    }

    /** A STATE broadcast after a watch connects shows its name. */
    @Test
    public void stateBroadcastShowsTheConnectedWatch() {
        AppStart.installApp(Settings.FITBIT_APP_PACKAGE);
        NavigationFixture app = NavigationFixture.startApp();
        TextView watches = app.activity.findViewById(R.id.text_watches);
        assertEquals(context.getString(R.string.no_watch_connected), watches.getText().toString());

        Settings.wcm.fitbitState.watchNames.add("Fitbit");
        Settings.wcm.onStateUpdated(context);
        NavigationFixture.idle();
        assertEquals(context.getString(R.string.connected_watches, "Fitbit"), watches.getText().toString());
    }

    /** Notification access opens the listener settings; the connected listener reopens the app once. */
    @Test
    public void notificationAccessReopensTheAppOnceWhenTheListenerConnects() {
        NavigationFixture app = NavigationFixture.startApp();
        while (nextStarted() != null) { }
        // Before the settings button is used, a listener connection starts nothing.
        app.service.onListenerConnected();
        assertNull(nextStarted());

        app.activity.findViewById(R.id.button_notification_access).performClick();
        assertTrue(Settings.getLaunchedNotificationSettings(context));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());

        // The recorded launch makes this connection reopen MainActivity, with NEW_TASK because the
        // start does not come from an activity; the third connection starts nothing, so the reopen
        // happens only once.
        app.service.onListenerConnected();
        Intent reopen = nextStarted();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        app.service.onListenerConnected();
        assertNull(nextStarted());
    }

    /** An unpaid premium switch reverts, saves nothing and opens the buy dialog. */
    @Test
    public void unpaidPremiumSwitchRevertsAndOpensTheBuyDialog() {
        AppStart.installApp(Settings.FITBIT_APP_PACKAGE);
        NavigationFixture app = NavigationFixture.startApp();
        Switch eta = app.activity.findViewById(R.id.switch_eta);
        // With nothing bought, the click is expected to leave the switch off, keep the saved value
        // false and add the fragment tagged dialog_buy.
        eta.performClick();
        app.activity.getFragmentManager().executePendingTransactions();
        NavigationFixture.idle();

        assertFalse(eta.isChecked());
        assertFalse(Settings.get(WatchConnectionManager.WatchType.Fitbit).getShowEta(context));
        assertNotNull(app.activity.getFragmentManager().findFragmentByTag("dialog_buy"));
    }

    /** From the fourth use the rating offer opens the store page; not before. */
    @Test
    public void ratingOfferFromTheFourthUseOpensTheStorePage() {
        // Three recorded uses show no dialog; one more use before the second start brings up the
        // rating dialog.
        for (int i = 0; i < 3; i++) Settings.addUsage(context);
        NavigationFixture.startApp();
        assertNull(ShadowDialog.getLatestDialog());

        Settings.addUsage(context);
        NavigationFixture.startApp();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Drains the starts from both app launches, so the positive button's intent is the one
        // read next.
        while (nextStarted() != null) { }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavigationFixture.idle();
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store link carries the app's own package id.
        assertEquals("market://details?id=com.ixvirix.navigationwear", market.getDataString());
    }
}
