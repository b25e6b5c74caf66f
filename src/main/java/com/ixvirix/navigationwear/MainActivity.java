/*
 * Hosts the main screen. It adds the settings pager once, and redraws the watch-state lines
 * whenever the state broadcast arrives or the activity resumes. On each resume it also asks the
 * billing library for owned products, turns them into premium flags through SettingsBilling and
 * then calls every registered RefreshListener. The state receiver lives from onStart to onStop, so
 * broadcasts only redraw the screen while it is visible, and onStart also sends the bind command
 * to NotificationService.
 */
package com.ixvirix.navigationwear;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixvirix.navigationwear.Dialogs.BuyDialogFragment;
import com.ixvirix.navigationwear.Dialogs.DebugDialogFragment;
import com.ixvirix.navigationwear.Dialogs.SettingsCollectionFragment;
import com.navigationparser.billing.SimpleBilling;
import com.navigationparser.lib.NotificationService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the watch state, the notification access and debug buttons, and the settings
 * pager. Dialogs and settings pages reach billing and premium refreshes through it.
 */
public class MainActivity extends FragmentActivity {

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * These are the pages and dialogs that must redraw after premium flags change. A listener
     * added twice is called twice, and remove drops only its first entry.
     */
    private final List<RefreshListener> refreshListeners = new ArrayList<>();
    private final SimpleBilling billing = new SimpleBilling();
    /**
     * Kept per activity object, because onResume runs again after every pause. A recreated
     * activity starts with false again.
     */
    private boolean ratingOffered = false;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showWatchState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on first creation: after a rotation the fragment manager restores the existing
        // SettingsCollectionFragment, and adding another would stack a second pager in the same
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_container, new SettingsCollectionFragment())
                    .commit();
        }
        findViewById(R.id.button_notification_access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onServiceConnected reopens this activity once the user has granted access.
                Settings.setLaunchedNotificationSettings(MainActivity.this, true);
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        });
        findViewById(R.id.button_debug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DebugDialogFragment().show(getFragmentManager(), "dialog_debug");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Each broadcast on this
        // action only redraws the state lines.
        registerReceiver(stateReceiver, new IntentFilter("com.navigationparser.lib.STATE"), Context.RECEIVER_NOT_EXPORTED);
        // WatchConnectionManager.onCommandReceived binds the watches on this command.
        startService(new Intent(this, NotificationService.class).putExtra("command", "bind"));
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(stateReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the premium flags are rewritten from what the store reports
        // now, whether gained or lost. The callback writes the flags before it notifies the
        // listeners, so each listener reads the new values.
        billing.loadOwnedPurchases(this, SettingsBilling.getAllProductIds(), new SimpleBilling.OwnedProductsListener() {
            @Override
            public void onOwnedProducts(List<SimpleBilling.OwnedProduct> ownedProducts, List<String> pendingProductIds, List<SimpleBilling.BuyableProduct> productDetails) {
                SettingsBilling.setPremium(MainActivity.this, ownedProducts);
                // Copied, because a listener may remove itself while refreshing.
                for (RefreshListener listener : new ArrayList<>(refreshListeners)) {
                    listener.onRefresh();
                }
            }
        });
        showWatchState();
        // Shown at most once per activity instance. The flag is set before the dialog appears, so
        // later resumes skip the prompt even if the user ignores it.
        if (Settings.askForRating(this) && !ratingOffered) {
            ratingOffered = true;
            new AlertDialog.Builder(this)
                    .setMessage(R.string.rate_text)
                    .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The market: URI with this app's package name opens its store page;
                            // cancel only closes the prompt.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    public void addRefreshListener(RefreshListener listener) {
        refreshListeners.add(listener);
    }

    public void removeRefreshListener(RefreshListener listener) {
        refreshListeners.remove(listener);
    }

    public SimpleBilling getBilling() {
        return billing;
    }

    public void buy() {
        new BuyDialogFragment().show(getFragmentManager(), "dialog_buy");
    }

    /**
     * Shows the connected watches and a line for each installed watch type whose watch or watch
     * app is missing, with a button where the state class has the remedy.
     */
    void showWatchState() {
        // All state is rebuilt on each call from the shared Settings.wcm. Connected names are
        // joined with commas, so two watches give "A, B" inside the connected_watches text.
        List<String> names = Settings.wcm.getConnectedWatchNames();
        ((TextView) findViewById(R.id.text_watches)).setText(names.isEmpty()
                ? getString(R.string.no_watch_connected) : getString(R.string.connected_watches, String.join(", ", names)));
        // Since this runs on every resume, the access button hides once this package is among the
        // enabled notification listeners and shows again if access is withdrawn.
        findViewById(R.id.button_notification_access).setVisibility(
                NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName()) ? View.GONE : View.VISIBLE);

        LinearLayout lines = findViewById(R.id.layout_watch_state);
        // Cleared first because this method runs on each broadcast and resume; without it the
        // lines would pile up.
        lines.removeAllViews();
        final WatchConnectionManager wcm = Settings.wcm;
        // Only installed types get lines, and types with no case of their own fall to default and
        // add nothing.
        for (WatchConnectionManager.WatchType type : wcm.getInstalledWatchManagers(this)) {
            switch (type) {
                case Samsung:
                    // Either agent's state counts: a watch may answer only the second agent's name.
                    addStateLine(lines, type, wcm.samsungState1.watchFound || wcm.samsungState2.watchFound,
                            wcm.samsungState1.appFound || wcm.samsungState2.appFound, null);
                    break;
                case Garmin:
                    addStateLine(lines, type, wcm.garminState.watchFound, wcm.garminState.appFound, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            wcm.garminState.openAppStore(MainActivity.this);
                        }
                    });
                    // This is a text-only line, added whatever the watch and app state.
                    if (wcm.garminState.blockedGarminConnect)
                        addLine(lines, getString(R.string.state_garmin_blocked), 0, null);
                    break;
                case WearOS:
                    addStateLine(lines, type, wcm.wearosState.watchFound, wcm.wearosState.appFound, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            wcm.wearosState.openAppStore(MainActivity.this);
                        }
                    });
                    break;
                case Huawei:
                    // The state_wear_engine and state_permissions lines come before this type's
                    // watch line. Of these, only the permission line carries a button.
                    if (!wcm.huaweiState.wearEngineConnected)
                        addLine(lines, getString(R.string.state_wear_engine), 0, null);
                    if (!wcm.huaweiState.permissionsGranted)
                        addLine(lines, getString(R.string.state_permissions), R.string.grant, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wcm.huaweiState.requestPermissions(MainActivity.this);
                            }
                        });
                    addStateLine(lines, type, wcm.huaweiState.watchFound, wcm.huaweiState.appFound, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds at most one line. A missing watch hides the app check, and with both found nothing is
     * added. A null installApp gives the missing-app line no button.
     */
    private void addStateLine(LinearLayout lines, WatchConnectionManager.WatchType type, boolean watchFound, boolean appFound, View.OnClickListener installApp) {
        if (!watchFound)
            addLine(lines, getString(R.string.state_no_watch, type.name()), 0, null);
        else if (!appFound)
            addLine(lines, getString(R.string.state_no_app, type.name()), R.string.install, installApp);
    }

    /**
     * Adds a TextView, and a Button under it only when remedy is non-null. buttonText is a string
     * resource read only in that case, which is why callers without a remedy pass 0.
     */
    private void addLine(LinearLayout lines, String text, int buttonText, View.OnClickListener remedy) {
        TextView line = new TextView(this);
        line.setText(text);
        lines.addView(line);
        if (remedy != null) {
            Button button = new Button(this);
            button.setText(buttonText);
            button.setOnClickListener(remedy);
            lines.addView(button);
        }
    }
}
