/*
 * Walks from the colour scheme row to the colour dialog and on to its picker palette for the one
 * installed watch type. A pick is refused, and the buy dialog shown, until premium is set. After
 * that a pick changes only the chosen row of that type. The picker also comes back after the
 * activity is recreated.
 */
package com.ixvirix.navigationwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColorDialogTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = NavigationFixture.reset();
        AppStart.installApp(Settings.FITBIT_APP_PACKAGE);
    }

    /**
     * Returns null when no fragment has the tag, so a caller can assert a dialog is absent.
     * Otherwise it returns that fragment's dialog once pending transactions and main-looper work
     * have run.
     */
    private static Dialog shown(FragmentManager manager, String tag) {
        manager.executePendingTransactions();
        NavigationFixture.idle();
        DialogFragment fragment = (DialogFragment) manager.findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    /** Colour scheme row -> colour dialog -> picker: a pick needs premium, then is stored for the watch. */
    @Test
    public void pickedColourIsStoredOnlyWithPremium() {
        NavigationFixture app = NavigationFixture.startApp();
        FragmentManager manager = app.activity.getFragmentManager();
        app.activity.findViewById(R.id.color_scheme).performClick();
        Dialog colors = shown(manager, "dialog_color");
        int before = Settings.get(WatchConnectionManager.WatchType.Fitbit).getDirectionColor(context);
        assertEquals(context.getColor(R.color.almostwhite), before);

        colors.findViewById(R.id.layout_direction).performClick();
        LinearLayout palette = shown(manager, "dialog_color_picker").findViewById(R.id.layout_palette);
        // The palette is a column of row layouts; child 0 of row 0 is the first swatch, which
        // later stores Color.RED.
        View red = ((LinearLayout) palette.getChildAt(0)).getChildAt(0);
        red.performClick();
        // Without premium the pick opens the buy dialog and leaves the stored colour unchanged.
        assertNotNull(shown(manager, "dialog_buy"));
        assertEquals(before, Settings.get(WatchConnectionManager.WatchType.Fitbit).getDirectionColor(context));

        Settings.get(WatchConnectionManager.WatchType.Fitbit).setPremium(context, true);
        red.performClick();
        assertEquals(Color.RED, Settings.get(WatchConnectionManager.WatchType.Fitbit).getDirectionColor(context));
        ((LinearLayout) palette.getChildAt(palette.getChildCount() - 1)).getChildAt(0).performClick();
        // The first swatch of the last row stores rgb(36, 36, 36). The instruction colour and the
        // other type's direction colour stay at the almostwhite default.
        assertEquals(Color.rgb(36, 36, 36), Settings.get(WatchConnectionManager.WatchType.Fitbit).getDirectionColor(context));
        assertEquals(before, Settings.get(WatchConnectionManager.WatchType.Fitbit).getInstructionColor(context));
        assertEquals(before, Settings.get(WatchConnectionManager.WatchType.Garmin).getDirectionColor(context));
    }

    /** After a rotation the colour dialog and its picker come back for the same watch and row. */
    @Test
    public void pickerStoresThePickAfterARotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationFixture.idle();
        controller.get().findViewById(R.id.color_scheme).performClick();
        shown(controller.get().getFragmentManager(), "dialog_color").findViewById(R.id.layout_instruction).performClick();
        shown(controller.get().getFragmentManager(), "dialog_color_picker");

        // recreate destroys and rebuilds the activity, and the framework restores both dialog
        // fragments. The picker found afterwards must still hold the same watch type and the
        // instruction row.
        controller.recreate();
        FragmentManager manager = controller.get().getFragmentManager();
        // Premium is set after recreation and before the click, and the pick below is stored, so
        // the flag is read at click time.
        Settings.get(WatchConnectionManager.WatchType.Fitbit).setPremium(context, true);
        LinearLayout palette = shown(manager, "dialog_color_picker").findViewById(R.id.layout_palette);
        ((LinearLayout) palette.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Color.RED, Settings.get(WatchConnectionManager.WatchType.Fitbit).getInstructionColor(context));
        // Only the instruction colour changed, which shows the restored picker kept the row chosen
        // before the rotation.
        assertEquals(context.getColor(R.color.almostwhite), Settings.get(WatchConnectionManager.WatchType.Fitbit).getDirectionColor(context));
    }
}
