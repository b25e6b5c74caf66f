package com.ixvirix.navigationwear.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixvirix.navigationwear.R;
import com.ixvirix.navigationwear.Settings;
import com.ixvirix.navigationwear.WatchConnectionManager;

/**
 * Lets the user pick the vibration mode of one watch type; the index in the list is the value
 * stored.
 */
public class VibrationDialogFragment extends DialogFragment {
    WatchConnectionManager.WatchType watchType;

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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            watchType = (WatchConnectionManager.WatchType) savedInstanceState.getSerializable(SettingsPageFragment.WATCH_TYPE);
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(R.array.vibration_modes, Settings.get(watchType).getVibrationMode(getActivity()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.get(watchType).setVibrationMode(getActivity(), which);
                                dismiss();
                            }
                        })
                .create();
    }
}
