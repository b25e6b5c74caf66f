/*
 * Shows diagnostic values (Google Maps version, device language, phone model, connected watch
 * names and the latest parsed notification) along with live navigation details, and lets the user
 * mail them as a report. While the view exists, a DebugManager listener set on Settings.wcm.debug
 * rewrites the notification and directions text as new data arrives; onDestroyView clears it. The
 * positive button builds the report from the texts currently shown, so it captures the latest
 * callback values, then hands it to an email chooser.
 */
package com.ixvirix.navigationwear.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ixvirix.navigationwear.DebugManager;
import com.ixvirix.navigationwear.R;
import com.ixvirix.navigationwear.Settings;
import com.navigationparser.lib.NotificationService;
import com.navigationparser.lib.Parsing.NavigationInfo;
import com.navigationparser.lib.Parsing.NotificationValues;

import java.util.List;

public class DebugDialogFragment extends DialogFragment {


    @RequiresApi(api = Build.VERSION_CODES.R)
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialog = inflater.inflate(R.layout.dialog_debug, null, false);

        final TextView textNotification = dialog.findViewById(R.id.debug_notification);

        TextView language = dialog.findViewById(R.id.debug_language);
        TextView mapsVersion = dialog.findViewById(R.id.debug_maps_version);
        TextView phone = dialog.findViewById(R.id.debug_phone);
        mapsVersion.setText(String.valueOf(Settings.getGoogleMapsVersion(getContext())));
        // The first entry of the default locale list is the user's top language, and only its
        // language code is shown.
        language.setText(LocaleList.getDefault().get(0).getLanguage());
        phone.setText(Settings.getPhoneModel());
        List<String> watches = Settings.wcm.getConnectedWatchNames();
        // Each name is followed by a separator, so two watches give A, B, with a trailing comma,
        // and no watches give an empty text.
        String watchText = "";
        for (String s : watches) {
            watchText = watchText + s + ", ";
        }
        TextView connectedWatches = dialog.findViewById(R.id.debug_connected_watches);
        connectedWatches.setText(watchText);

        // The static value is null until a notification has been parsed; in that case the text
        // keeps what the layout defines until a callback arrives.
        if (NotificationService.notificationValues != null) {
            textNotification.setText(NotificationService.notificationValues.toJson());
        }

        final TextView textDirections = dialog.findViewById(R.id.debug_text_directions);

        // There is a single listener slot, so this replaces any earlier listener, and its
        // callbacks write straight into this dialog's views.
        Settings.wcm.debug.setListener(new DebugManager.Listener() {
            @Override
            public void onNotificationValues(Context context, NotificationValues notificationValues) {
                // A null value means no notification is present and is shown as a placeholder
                // string.
                textNotification.setText(notificationValues == null ? getString(R.string.debug_no_notification) : notificationValues.toJson());
            }

            @Override
            public void onNavigationInfo(Context context, NavigationInfo navigationInfo) {
                // Without directions, only a waiting message is shown and the detail fields are
                // skipped.
                if(!navigationInfo.hasDirections()) {
                    textDirections.setText(getString(R.string.debug_waiting_for_navigation));
                    return;
                }

                String directions = "Instruction: " + navigationInfo.signs + "\n";
                directions += "Distance: " + navigationInfo.distance + "\n";
                directions += "Eta: " + navigationInfo.eta + "\n";
                directions += "Length: " + navigationInfo.length + "\n";
                directions += "Duration: " + navigationInfo.duration + "\n";
                directions += "Progress: " + navigationInfo.progress + "\n";
                directions += "Units: " + navigationInfo.units + "\n";
                // Any navigation that is not public transport is labelled Driving.
                directions += "Mode: " + (navigationInfo.isPublicTransport ? "Public Transport" : "Driving");
                textDirections.setText(directions);
            }

        });

        return builder.setView(dialog)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        DebugDialogFragment.this.dismiss();
                    }
                }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The report is built before dismissing, while the dialog view and its
                        // texts still exist.
                        sendReport(createReport(dialog));
                        DebugDialogFragment.this.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDestroyView() {
        // Clearing the listener stops callbacks from writing into views of a dialog that is gone.
        Settings.wcm.debug.setListener(null);
        super.onDestroyView();
    }

    /**
     * Reads the texts back from the inflated views in a fixed order: the settings lines, then the
     * directions, then the notification JSON or placeholder.
     */
    String createReport(View dialog) {

        String debugReport = "";

        TextView textNotification = dialog.findViewById(R.id.debug_notification);
        TextView language = dialog.findViewById(R.id.debug_language);
        TextView connectedWatches = dialog.findViewById(R.id.debug_connected_watches);
        TextView phone = dialog.findViewById(R.id.debug_phone);
        TextView mapsVersion = dialog.findViewById(R.id.debug_maps_version);
        TextView textDirections = dialog.findViewById(R.id.debug_text_directions);

        debugReport += "SETTINGS\n";
        debugReport += language.getText() + "\n";
        debugReport += phone.getText() + "\n";
        debugReport +=  mapsVersion.getText() + "\n";
        debugReport += connectedWatches.getText() + "\n";
        debugReport += "DIRECTIONS\n";
        debugReport += textDirections.getText() + "\n";
        debugReport += "NOTIFICATION\n";
        debugReport += textNotification.getText();

        return debugReport;
    }

    void sendReport(String debugReport) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type steers the chooser toward email apps, and EXTRA_EMAIL takes
            // the recipients as a String array.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug report");
            emailIntent.putExtra(Intent.EXTRA_TEXT, debugReport);
            startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_contact_text)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
