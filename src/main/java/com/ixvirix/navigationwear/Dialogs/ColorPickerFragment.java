/*
 * Shows a dialog of colour swatches and reports the colour of a tapped swatch to the listener
 * given to setListener. Each swatch is tinted from getColorAt by its row and column, except the
 * last row, which takes shades from getGrayColors. While the view exists, a refresh listener
 * registered with the hosting MainActivity shows a lock image unless the current watch type is
 * premium, and onDestroyView removes that listener. The watch type comes from setWatchType and is
 * carried across recreation through the saved bundle.
 */
package com.ixvirix.navigationwear.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ixvirix.navigationwear.MainActivity;
import com.ixvirix.navigationwear.R;
import com.ixvirix.navigationwear.Settings;
import com.ixvirix.navigationwear.WatchConnectionManager;

public class ColorPickerFragment extends DialogFragment {

    public interface ColorPickerListener {
        void onColorPicked(int color);
    }

    /**
     * Kept as a field so onDestroyView can remove the same instance that onCreateDialog
     * registered.
     */
    private MainActivity.RefreshListener m_refreshListener;

    private ColorPickerListener m_listener;

    private WatchConnectionManager.WatchType watchType;


    @RequiresApi(api = Build.VERSION_CODES.O)
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the value given to setWatchType is gone, so it is read back from the key
        // written in onSaveInstanceState.
        if (savedInstanceState != null)
            watchType = (WatchConnectionManager.WatchType) savedInstanceState.getSerializable(SettingsPageFragment.WATCH_TYPE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialog = inflater.inflate(R.layout.dialog_color_picker, null, false);

        m_refreshListener = new MainActivity.RefreshListener() {
            @Override
            public void onRefresh() {
                // The lock is shown while the watch type is not premium; when it is premium the
                // lock is hidden but keeps its space.
                dialog.findViewById(R.id.image_lock).setVisibility(Settings.get(watchType).isPremium(getContext()) ? View.INVISIBLE : View.VISIBLE);
                if (getView() != null) getView().invalidate();
            }
        };
        // Called once directly so the lock matches the current state before any refresh arrives.
        m_refreshListener.onRefresh();

        ((MainActivity) getContext()).addRefreshListener(m_refreshListener);

        LinearLayout layoutPalette = dialog.findViewById(R.id.layout_palette);
        // Expects each palette child to be a row LinearLayout of RelativeLayout swatches whose
        // first child carries the background to tint; other view types would fail the casts.
        for (int i = 0; i < layoutPalette.getChildCount(); i++) {
            LinearLayout layoutPaletteRow = (LinearLayout) layoutPalette.getChildAt(i);
            for (int y = 0; y < layoutPaletteRow.getChildCount(); y++) {
                RelativeLayout layoutPaletteColor = (RelativeLayout) layoutPaletteRow.getChildAt(y);
                // The last row gets gray shade y + 1 and the other rows get colour (i, y); for
                // example, row 0, column 2 gives red 255, green 84, blue 0.
                setColorAndListener(layoutPaletteColor, layoutPaletteColor.getChildAt(0), i + 1 == layoutPalette.getChildCount() ? getGrayColors(y + 1) : getColorAt(i, y));
            }
        }


        return builder.setView(dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getContext()).removeRefreshListener(m_refreshListener);
        super.onDestroyView();
    }

    private void setColorAndListener(View layout, View colorParent, int color) {
        // SRC_ATOP tints only the drawable's existing pixels, so its shape and transparency are
        // kept.
        colorParent.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setListener must be called before the user taps a swatch; after a recreation the
                // colour dialog sets it again.
                m_listener.onColorPicked(color);
            }
        });
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ColorPickerFragment setListener(ColorPickerListener listener) {
        this.m_listener = listener;
        return this;
    }


    public void setWatchType(WatchConnectionManager.WatchType watchType) {
        this.watchType = watchType;
    }

    /**
     * Keeps the watch type for the dialog that the framework recreates, e.g. after a rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SettingsPageFragment.WATCH_TYPE, watchType);
    }



    /*
    ---- Color Palette
     */

    int getGrayColors(int i) {
        // Brightness rises by 36 of 255 per step: i = 1 gives about 0.14, and i = 7 gives 252 of
        // 255.
        float grayScale = i * 36 / 255f;
        Color color = Color.valueOf(grayScale, grayScale, grayScale);
        return color.toArgb();
    }

    int getColorAt(int x, int y) {
        // Each row x moves from red toward blue by 42 of 255, and each column y adds 42 of green;
        // x = 2, y = 3 gives red 171, green 126, blue 84.
        float red = (255 - x * 42) / 255f;
        float green = (y * 42) / 255f;
        float blue = (x * 42) / 255f;
        Color color = Color.valueOf(red, green, blue);
        return color.toArgb();
    }


}
