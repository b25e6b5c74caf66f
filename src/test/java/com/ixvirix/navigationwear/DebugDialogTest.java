/*
 * Robolectric tests of the debug dialog: each test resets app state, starts the app, opens the
 * dialog with its button and drives navigation through the fixture, then reads the dialog's text
 * views and the report intent it starts. Views are read again after each update, so the open
 * dialog is expected to refresh as notifications arrive and as navigation ends.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugDialogTest {
    @Before
    public void setUp() throws Exception {
        NavigationFixture.reset();
    }

    /**
     * Clicking only queues the fragment transaction; running it and idling the main looper shows
     * the dialog, so getLatestDialog returns this dialog rather than null or an older one.
     */
    private static AlertDialog openDebugDialog(NavigationFixture app) {
        app.activity.findViewById(R.id.button_debug).performClick();
        app.activity.getFragmentManager().executePendingTransactions();
        NavigationFixture.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The debug dialog shows live notification and directions, mails the report, then stops listening. */
    @Test
    public void debugDialogShowsNavigationAndMailsTheReport() {
        NavigationFixture app = NavigationFixture.startApp();
        AlertDialog dialog = openDebugDialog(app);

        // The fixture's sub-text "12 min · 5.2 km · ETA 10:42" is expected to split into Duration,
        // Length and Eta, and the title into Distance 300 with Units m.
        app.navigate("300 m");
        assertTrue(text(dialog, R.id.debug_notification).contains("\"text\":\"Turn right onto Main St\""));
        assertTrue(text(dialog, R.id.debug_text_directions).startsWith(
                "Instruction: Turn right onto Main St\nDistance: 300\nEta: 10:42\nLength: 5.2 km\nDuration: 12 min\n"));
        assertTrue(text(dialog, R.id.debug_text_directions).endsWith("Units: m\nMode: Driving"));
        app.endNavigation();
        String none = app.activity.getString(R.string.debug_no_notification);
        assertEquals(none, text(dialog, R.id.debug_notification));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.activity.getFragmentManager().executePendingTransactions();
        NavigationFixture.idle();
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent; the report is that inner intent's EXTRA_TEXT, which
        // is expected to end with the no-notification string.
        String report = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.startsWith("SETTINGS\n"));
        assertTrue(report, report.contains("DIRECTIONS\nInstruction: Turn right onto Main St\n"));
        assertTrue(report, report.endsWith("NOTIFICATION\n" + none));

        // No assertion follows: these updates only have to run without error after the report was
        // mailed.
        app.navigate("200 m");
        app.endNavigation();
    }

    /** Opened after a notification, the dialog already shows its values and lists the connected watches. */
    @Test
    public void dialogOpenedMidNavigationShowsHeldValuesAndWatches() {
        NavigationFixture app = NavigationFixture.startApp();
        app.navigate("300 m");
        Settings.wcm.amazfitState.watchNames.add("Amazfit");
        Settings.wcm.garminState.watchNames.add("Garmin Fenix");
        AlertDialog dialog = openDebugDialog(app);
        assertTrue(text(dialog, R.id.debug_notification).contains("\"title\":\"300 m\""));
        // Each name is followed by a comma and a space, the last one included.
        assertEquals("Amazfit, Garmin Fenix, ", text(dialog, R.id.debug_connected_watches));
    }
}
