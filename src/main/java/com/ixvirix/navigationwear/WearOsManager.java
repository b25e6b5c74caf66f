/*
 * Connects the phone side of the navigation app to Wear OS watches through the Wearable data,
 * message and capability clients. bindWatch registers listeners once and then runs a chain of
 * asynchronous lookups: a capability query, then a connected-node query, then verifyNodes. That
 * chain fills mWearNodesWithApp and mAllConnectedNodes and publishes watchFound, appFound and the
 * watch names into Settings.wcm.wearosState. onNavigationInfo uses that shared state, plus the
 * alive and dead messages from the watch, to decide whether to bind, start the watch app or push
 * an "/info" data item. onNavigationInfoRemoved sends an exit item and clears both node sets, so
 * the next update binds again.
 */
package com.ixvirix.navigationwear;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.navigationparser.lib.NotificationService;
import com.navigationparser.lib.Parsing.NavigationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The listeners are registered against the context passed to the first bindWatch call.
 */
public class WearOsManager implements
        DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener
{
    /**
     * The message sent on this path carries an empty payload, so the path alone asks a watch to
     * open its app.
     */
    private static final String START_ACTIVITY_PATH = "/start-activity";
    /**
     * Used both for the one-off capability query and for registering the capability change
     * listener.
     */
    private static final String CAPABILITY_WEAR_APP = "navigation_wear_watch_app";
    /**
     * Null until bindWatch runs, and bindWatch uses that null to tell a first bind from a later
     * one.
     */
    Context mContext;
    private static final String PLAY_STORE_APP_URI = "market://details?id=com.ixvirix.navigationwear";

    private final ExecutorService mRemoteExecutor = Executors.newSingleThreadExecutor();
    /**
     * Both sets stay null until their lookup succeeds and become null again after unbindWatch;
     * verifyNodes reads null as still waiting, and isBound counts only a non-empty
     * mWearNodesWithApp.
     */
    private List<Node> mAllConnectedNodes;
    private Set<Node> mWearNodesWithApp;

    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case RemoteActivityHelper.RESULT_OK:
                    Log.d("navigationwear", "Play Store Request to Wear device successful.");
                    break;

                case RemoteActivityHelper.RESULT_FAILED:
                    Log.e("navigationwear", "Play Store Request Failed. Wear device(s) may not support " +
                            "Play Store, that is, the Wear device may be version 1.0.");
                    break;
            }
        }
    };

    /**
     * Sends to every node in mWearNodesWithApp without checking mAllConnectedNodes, and a failed
     * send is only logged. It does nothing before the first capability result or after
     * unbindWatch.
     */
    private void startActivityOnDevicesWithApp() {
        if(mWearNodesWithApp == null || mWearNodesWithApp.isEmpty()) return;
        for (final Node node : mWearNodesWithApp) {
            Wearable.getMessageClient(mContext)
                    .sendMessage(node.getId(), START_ACTIVITY_PATH, new byte[0])
                    .addOnCompleteListener(
                            new OnCompleteListener<Integer>() {
                                @Override
                                public void onComplete(Task<Integer> task) {
                                    if (!task.isSuccessful()) {
                                        Log.e("navigationwear_wearos", "Failed to send start wearable app message");
                                    }
                                }
                            });
        }

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d("navigationwear_wearos", "onDataChanged: " + dataEvents);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Only the texts "alive" and "dead" change state; any other message is just logged.
        String message = new String(messageEvent.getData());
        Log.d("navigationwear_wearos", "onMessageReceived() A message from watch was received:" + message + " " + messageEvent.getPath());
        if(message.equals("alive"))
        {
            Settings.wcm.wearosState.watchAppIsAlive = true;
        }
        else if(message.equals("dead"))
        {
            // A dead message while navigation info exists counts as the user closing the watch
            // app, which makes onNavigationInfo unbind and stop autostarting; with no navigation
            // it only clears the alive flag.
            if(NotificationService.navigationInfo != null) Settings.wcm.wearosState.watchAppDeadByBack = true;
            Settings.wcm.wearosState.watchAppIsAlive = false;
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo)
    {
        // The listener hands over a fresh node set, so only the connected nodes are queried again,
        // and passing false keeps a capability change from starting the watch app.
        mWearNodesWithApp = capabilityInfo.getNodes();
        findAllWearDevices(false);
    }

    /*
     * Two sets of device data are queried for connected devices:
     * 1. The Wear devices with the app installed (mWearNodesWithApp).
     * 2. All the Wear devices connected to the phone (mAllConnectedNodes).
     * The devices with the app are queried first, then all connected devices,
     * and finally both sets are compared to determine which connected device has the app.
     */
    private void findWearDevicesWithApp(boolean startActivity) {
        Wearable.getCapabilityClient(mContext).getCapability(CAPABILITY_WEAR_APP,
                CapabilityClient.FILTER_ALL).addOnCompleteListener(
                new OnCompleteListener<CapabilityInfo>() {
                    @Override
                    public void onComplete(Task<CapabilityInfo> task) {
                        if (task.isSuccessful()) {
                            CapabilityInfo capabilityInfo = task.getResult();
                            mWearNodesWithApp = capabilityInfo.getNodes();
                        } else {
                            Log.e("navigationwear_wearos", "Capability request failed to return any results.");
                        }
                        // On failure the previous set is kept (null on a first run), and the chain
                        // still continues so a state is always published.
                        findAllWearDevices(startActivity);
                    }
                });
    }

    private void findAllWearDevices(boolean startActivity) {
        Wearable.getNodeClient(mContext).getConnectedNodes().addOnCompleteListener(
                new OnCompleteListener<List<Node>>() {
                    @Override
                    public void onComplete(Task<List<Node>> task) {
                        if (task.isSuccessful()) {
                            mAllConnectedNodes = task.getResult();
                        } else {
                            Log.e("navigationwear_wearos", "Node request failed to return any results.");
                        }
                        // As above, a failed node query keeps the earlier list and still publishes
                        // state through verifyNodes.
                        verifyNodes(startActivity);
                    }
                });
    }

    private void verifyNodes(boolean startActivity) {

        // Cleared first so every branch publishes a rebuilt list, which stays empty in the three
        // early returns.
        Settings.wcm.wearosState.watchNames.clear();
        if (mWearNodesWithApp == null || mAllConnectedNodes == null) {
            Log.d("navigationwear_wearos", "Waiting on Results for both connected nodes and nodes with app");
            Settings.wcm.wearosState.watchFound = false;
            Settings.wcm.wearosState.appFound = false;
            Settings.wcm.onStateUpdated(mContext);
            return;
        } else if (mAllConnectedNodes.isEmpty()) {
            Log.d("navigationwear_wearos", "You have no Wear devices linked to your phone at this time.");
            Settings.wcm.wearosState.watchFound = false;
            Settings.wcm.wearosState.appFound = false;
            Settings.wcm.onStateUpdated(mContext);
            return;
        } else if (mWearNodesWithApp.isEmpty()) {
            // Unable to retrieve node with installed capability
            Log.d("navigationwear_wearos", "You are missing the Wear app on all your Wear Devices");
            // A watch is connected but no node advertises the capability.
            Settings.wcm.wearosState.watchFound = true;
            Settings.wcm.wearosState.appFound = false;
            Settings.wcm.onStateUpdated(mContext);
            return;
        } else
        {
            Settings.wcm.wearosState.watchFound = true;
            Settings.wcm.wearosState.appFound = false;
            // Nodes are matched by id across both lists. For example, connected {A, B} and capable
            // {B, C} give appFound true and only B's name, while C is ignored because it is not in
            // the connected list.
            for(Node nodeA : mAllConnectedNodes) for(Node nodeB : mWearNodesWithApp)
            {
                if(nodeA.getId().equals(nodeB.getId()))
                {
                    Settings.wcm.wearosState.appFound = true;
                    Settings.wcm.wearosState.watchNames.add(nodeB.getDisplayName());
                }
            }
            Settings.wcm.onStateUpdated(mContext);
            if(Settings.wcm.wearosState.appFound)
            {
                Log.d("navigationwear_wearos", "Wear app installed on some your device(s)!");
                // The watch app is started only for an initial bind and only when the WearOS
                // autostart setting is on.
                if(startActivity && Settings.get(WatchConnectionManager.WatchType.WearOS).getAutostart(mContext))
                {
                    startActivityOnDevicesWithApp();
                }
            }
            else Log.d("navigationwear_wearos", "You are missing the Wear app on all your Wear Devices");
        }
    }

    public void openAppStore(Context context)
    {
        // No connected-node result yet means there is no watch to target.
        if(mAllConnectedNodes == null)
        {
            return;
        }
        ArrayList<Node> nodesWithoutApp = new ArrayList<>();
        // A null capability set treats every connected node as lacking the app; membership here
        // uses Set.contains on Node objects, not the id comparison used in verifyNodes.
        for (Node node : mAllConnectedNodes) if(mWearNodesWithApp == null || !mWearNodesWithApp.contains(node)) nodesWithoutApp.add(node);
        if(!nodesWithoutApp.isEmpty())
        {
            Log.d("navigationwear_wearos", "Number of nodes without app: " + nodesWithoutApp.size());
            final Intent intent =
                    new Intent(Intent.ACTION_VIEW)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .setData(Uri.parse(PLAY_STORE_APP_URI));
            // Send intent
            for(Node node : nodesWithoutApp) new RemoteActivityHelper(context, mRemoteExecutor).startRemoteActivity(intent, node.getId());
        }
    }

    boolean isBound()
    {
        // A node counts as soon as it advertises the capability; whether it is still connected is
        // not checked here.
        return(mWearNodesWithApp != null && !mWearNodesWithApp.isEmpty());
    }

    void bindWatch(Context context, boolean initial)
    {
        if(!Settings.wcm.wearosState.isWatchManagerInstalled(context)) return;
        if(isBound())
        {
            // When already bound, an initial bind only resends the start message and runs no new
            // lookup.
            if(initial)
            {
                startActivityOnDevicesWithApp();
            }
            return;
        }

        // The listeners are added on the first bind only and stay, so a rebind does not add them
        // again and a watch app reopened after an unbind is still heard.
        if (mContext == null) {
            Wearable.getDataClient(context).addListener(this);
            Wearable.getMessageClient(context).addListener(this);
            Wearable.getCapabilityClient(context).addListener(this, CAPABILITY_WEAR_APP);
        }
        mContext = context;
        // The initial flag travels through the lookup chain so verifyNodes may autostart the watch
        // app only in this case.
        findWearDevicesWithApp(initial);
    }

    void unbindWatch(Context context)
    {
        // Clearing both sets makes isBound false, so the next onNavigationInfo starts a fresh
        // bind; the listeners and mContext are kept.
        mWearNodesWithApp = null;
        mAllConnectedNodes = null;
    }

    void sendToWatch(Context context, PutDataRequest request)
    {
        // Marked urgent so the data layer syncs the item immediately instead of batching it.
        request.setUrgent();
        Wearable.getDataClient(context).putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                // Usage is counted only after the data layer accepts the item.
                Settings.addUsage(context);
                Log.d("navigationwear_wearos", "Sending data was successful: " + dataItem);
            }
        });
    }

    void sendToWatch(Context context, NavigationInfo info)
    {
        List<Integer> values = Settings.getValues(context, WatchConnectionManager.WatchType.WearOS, info, true);
        List<String> strings = info.getDirectionStrings(context,true);
        byte[] png = info.getPngBytes(context, Settings.get(WatchConnectionManager.WatchType.WearOS).getDirectionColor(context));
        // Every update reuses the "/info" path, so each put replaces the previous item instead of
        // adding one.
        PutDataMapRequest request = PutDataMapRequest.create("/info");
        request.getDataMap().putAsset("direction", Asset.createFromBytes(png));
        // The values are copied into ArrayLists because the DataMap array setters take ArrayList.
        request.getDataMap().putIntegerArrayList("settings", new ArrayList<>(values));
        request.getDataMap().putStringArrayList("navi", new ArrayList<>(strings));

        sendToWatch(context, request.asPutDataRequest());
    }

    void onNavigationInfo(Context context, NavigationInfo info)
    {
        // Example: the user closes the watch app during navigation while still bound, so this
        // unbinds and sends nothing. On later updates isBound is false, autostart is blocked by
        // watchAppDeadByBack and alive is false, so nothing is sent until the watch reports alive
        // again.
        if(!Settings.wcm.wearosState.watchAppIsAlive && Settings.wcm.wearosState.watchAppDeadByBack && isBound())
        {
            unbindWatch(context);
            return;
        }
        if((Settings.get(WatchConnectionManager.WatchType.WearOS).getAutostart(context) && !Settings.wcm.wearosState.watchAppDeadByBack) || Settings.wcm.wearosState.watchAppIsAlive)
        {
            if(!isBound())
            {
                // This returns without sending, because binding is asynchronous. This update is
                // dropped, and sending starts with a later one once the nodes are known.
                bindWatch(context, true);
                return;
            }
        }
        if(isBound())
        {
            // Until the watch reports alive, a start message goes out before each send.
            if(!Settings.wcm.wearosState.watchAppIsAlive) startActivityOnDevicesWithApp();
            sendToWatch(context, info);
        }
    }

    void onNavigationInfoRemoved(Context context)
    {
        PutDataMapRequest request = PutDataMapRequest.create("/info");
        // Same "/info" path, so this item replaces the last navigation item with one that carries
        // only the exit key.
        request.getDataMap().putInt("exit", 1234);
        sendToWatch(context, request.asPutDataRequest());
        // Unbinding right after queuing the put does not affect it, since the put uses the
        // DataClient of the given context and not the node sets.
        unbindWatch(context);
        // Resets the user-closed flag so the next navigation session may autostart the watch app
        // again.
        Settings.wcm.wearosState.watchAppDeadByBack = false;
    }
}
