/*
 * Builds a message-only alert dialog from the devices_text string with a single OK button; the
 * null listener means the click only closes the dialog.
 */
package com.ixvirix.navigationwear.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.ixvirix.navigationwear.R;

/**
 * Tells which watches each premium card covers.
 */
public class DevicesDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.devices_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
