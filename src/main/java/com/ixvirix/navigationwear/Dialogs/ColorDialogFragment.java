/*
 * Shows one row per navigation element, each with a swatch tinted in that element's current color
 * for the chosen watch type; tapping a row opens a color picker. When the watch type is premium, a
 * pick is written straight to Settings. Otherwise the host's buy flow starts and nothing is
 * stored. The watch type and the last opened row survive recreation through the saved state, so a
 * picker that outlives the dialog is given this row's listener again.
 */
package com.ixvirix.navigationwear.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;

import com.ixvirix.navigationwear.Dialogs.ColorPickerFragment.ColorPickerListener;
import com.ixvirix.navigationwear.MainActivity;
import com.ixvirix.navigationwear.R;
import com.ixvirix.navigationwear.Settings;
import com.ixvirix.navigationwear.WatchConnectionManager;

public class ColorDialogFragment extends DialogFragment {
    /**
     * Must be set through setWatchType before the dialog is first shown, because every Settings
     * call below reads it.
     */
    WatchConnectionManager.WatchType watchType;
    // The row whose picker was opened last, so a recreated picker gets that row's listener again.
    private int pickerRow = View.NO_ID;

    public void setWatchType(WatchConnectionManager.WatchType watchType) {
        this.watchType = watchType;
    }

    /**
     * Keeps the watch type and the picker's row for the dialog that the framework recreates, e.g.
     * after a rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SettingsPageFragment.WATCH_TYPE, watchType);
        outState.putInt("picker_row", pickerRow);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment recreated by the framework starts with null fields, so the saved watch type
        // and row are restored before any Settings lookup.
        if (savedInstanceState != null) {
            watchType = (WatchConnectionManager.WatchType) savedInstanceState.getSerializable(SettingsPageFragment.WATCH_TYPE);
            pickerRow = savedInstanceState.getInt("picker_row");
        }
        final Activity activity = getActivity();
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_color, null, false);
        View directionRow = v.findViewById(R.id.layout_direction);
        // SRC_ATOP tints the swatch background in the stored color while keeping the drawable's
        // shape.
        v.findViewById(R.id.directionVal).getBackground().setColorFilter(Settings.get(watchType).getDirectionColor(activity), PorterDuff.Mode.SRC_ATOP);
        // This inner listener only saves the color. setViewsAndListener adds the premium check and
        // the swatch update around it.
        setViewsAndListener(directionRow, v.findViewById(R.id.directionVal), new ColorPickerListener() {
            @Override public void onColorPicked(int color) { Settings.get(watchType).setDirectionColor(getContext(), color);
            }
        });
        View instructionRow = v.findViewById(R.id.layout_instruction);
        v.findViewById(R.id.instructionVal).getBackground().setColorFilter(Settings.get(watchType).getInstructionColor(activity), PorterDuff.Mode.SRC_ATOP);
        setViewsAndListener(instructionRow, v.findViewById(R.id.instructionVal), new ColorPickerListener() {
            @Override public void onColorPicked(int color) { Settings.get(watchType).setInstructionColor(getContext(), color);
            }
        });
        View distanceRow = v.findViewById(R.id.layout_distance);
        v.findViewById(R.id.distanceVal).getBackground().setColorFilter(Settings.get(watchType).getDistanceColor(activity), PorterDuff.Mode.SRC_ATOP);
        setViewsAndListener(distanceRow, v.findViewById(R.id.distanceVal), new ColorPickerListener() {
            @Override public void onColorPicked(int color) { Settings.get(watchType).setDistanceColor(getContext(), color);
            }
        });
        View lengthRow = v.findViewById(R.id.layout_length);
        v.findViewById(R.id.lengthVal).getBackground().setColorFilter(Settings.get(watchType).getLengthColor(activity), PorterDuff.Mode.SRC_ATOP);
        setViewsAndListener(lengthRow, v.findViewById(R.id.lengthVal), new ColorPickerListener() {
            @Override public void onColorPicked(int color) { Settings.get(watchType).setLengthColor(getContext(), color);
            }
        });
        View durationRow = v.findViewById(R.id.layout_duration);
        v.findViewById(R.id.durationVal).getBackground().setColorFilter(Settings.get(watchType).getDurationColor(activity), PorterDuff.Mode.SRC_ATOP);
        setViewsAndListener(durationRow, v.findViewById(R.id.durationVal), new ColorPickerListener() {
            @Override public void onColorPicked(int color) { Settings.get(watchType).setDurationColor(getContext(), color);
            }
        });
        View etaRow = v.findViewById(R.id.layout_eta);
        v.findViewById(R.id.etaVal).getBackground().setColorFilter(Settings.get(watchType).getEtaColor(activity), PorterDuff.Mode.SRC_ATOP);
        setViewsAndListener(etaRow, v.findViewById(R.id.etaVal), new ColorPickerListener() {
            @Override public void onColorPicked(int color) { Settings.get(watchType).setEtaColor(getContext(), color);
            }
        });
        View timeRow = v.findViewById(R.id.layout_time);
        v.findViewById(R.id.timeVal).getBackground().setColorFilter(Settings.get(watchType).getTimeColor(activity), PorterDuff.Mode.SRC_ATOP);
        setViewsAndListener(timeRow, v.findViewById(R.id.timeVal), new ColorPickerListener() {
            @Override public void onColorPicked(int color) { Settings.get(watchType).setTimeColor(getContext(), color);
            }
        });

        // OK only closes the dialog, because each pick was already saved when it was made.
        return new AlertDialog.Builder(activity)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    /**
     * Wraps the saving listener so that premium is checked when a color is picked, not when the
     * dialog was built.
     */
    private void setViewsAndListener(final View label, final View value, final ColorPickerListener listener) {
        final ColorPickerListener pickerListener = new ColorPickerListener() {
            @Override public void onColorPicked(int color) {
                // A pick on a non-premium watch type neither tints the swatch nor saves. The host
                // must be a MainActivity for the buy call.
                if (Settings.get(watchType).isPremium(getContext())) {
                    value.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    listener.onColorPicked(color);
                } else {
                    ((MainActivity)getContext()).buy();
                }
            }
        };
        // After recreation, an open picker is found by its tag. Only the row whose id equals
        // pickerRow hands it the new listener. pickerRow starts as NO_ID, so before any tap no row
        // matches.
        ColorPickerFragment shown = (ColorPickerFragment) getFragmentManager().findFragmentByTag("dialog_color_picker");
        if (shown != null && label.getId() == pickerRow)
            shown.setListener(pickerListener);
        label.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Recorded before showing, so onSaveInstanceState can store which row the picker
                // belongs to.
                pickerRow = label.getId();
                ColorPickerFragment cf = new ColorPickerFragment();
                cf.setWatchType(watchType);
                cf.setListener(pickerListener);
                cf.show(getFragmentManager(), "dialog_color_picker");
            }
        });
    }
}
