/*
 * Lets the user pick one of two watch layouts for one watch type, stored through Settings as 0 for
 * basic and 1 for round. Round needs premium; without it, a tap starts MainActivity.buy instead of
 * changing the choice. A refresh listener registered with the activity keeps a lock image in step
 * with the premium state until onDestroyView removes it. The watch type survives recreation
 * through the saved bundle.
 */
package com.ixvirix.navigationwear.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ixvirix.navigationwear.Layouts.LayoutBasic;
import com.ixvirix.navigationwear.Layouts.LayoutRound;
import com.ixvirix.navigationwear.MainActivity;
import com.ixvirix.navigationwear.R;
import com.ixvirix.navigationwear.Settings;
import com.ixvirix.navigationwear.WatchConnectionManager;

public class LayoutDialogFragment extends DialogFragment {

    private MainActivity.RefreshListener m_refreshListener;

    /**
     * Must be set through setWatchType before the dialog is shown, or restored from the bundle,
     * because every Settings.get call here uses it.
     */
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

    @RequiresApi(api = Build.VERSION_CODES.O)
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the field is empty, so it is read back from the key written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
            watchType = (WatchConnectionManager.WatchType) savedInstanceState.getSerializable(SettingsPageFragment.WATCH_TYPE);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialog = inflater.inflate(R.layout.dialog_layout, null, false);

        LayoutBasic layoutBasic = dialog.findViewById(R.id.layout_basic);
        LayoutRound layoutRound = dialog.findViewById(R.id.layout_round);

        m_refreshListener = new MainActivity.RefreshListener() {
            @Override
            public void onRefresh() {
                // The lock is shown while the watch type is not premium.
                dialog.findViewById(R.id.image_lock_layout).setVisibility(Settings.get(watchType).isPremium(getContext()) ? View.INVISIBLE : View.VISIBLE);
                if (getView() != null) getView().invalidate();
            }
        };
        // Run once so the lock is correct on first display.
        m_refreshListener.onRefresh();

        ((MainActivity) getContext()).addRefreshListener(m_refreshListener);

        // The selection mirrors the stored layout; a stored value other than 0 or 1 leaves neither
        // option selected.
        layoutBasic.setSelected(Settings.get(watchType).getLayout(getContext()) == 0);
        layoutBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Basic is selected and saved without a premium check.
                layoutBasic.setSelected(true);
                layoutRound.setSelected(false);
                Settings.get(watchType).setLayout(getContext(), 0);
            }
        });
        layoutRound.setSelected(Settings.get(watchType).getLayout(getContext()) == 1);
        layoutRound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Premium is checked at tap time, so a purchase finished while the dialog is open
                // takes effect on the next tap.
                if (Settings.get(watchType).isPremium(getContext())) {
                    layoutBasic.setSelected(false);
                    layoutRound.setSelected(true);
                    Settings.get(watchType).setLayout(getContext(), 1);
                } else {
                    ((MainActivity) getContext()).buy();
                }
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LayoutDialogFragment.this.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getContext()).removeRefreshListener(m_refreshListener);
        super.onDestroyView();
    }
}
