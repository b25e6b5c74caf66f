/*
 * Connects the phone to a paired wearable through the Wear Engine library and sends navigation
 * updates to a companion watch app. bindWatch starts an asynchronous chain: device availability,
 * then the permission check, then the bonded-device lookup, then the companion-app check. Each
 * success callback calls the next step, writes flags into Settings.wcm.huaweiState and publishes
 * them through onStateUpdated. The binding counts as complete only when both device fields are set
 * at the end of that chain. onNavigationInfo and onNavigationInfoRemoved drive the session: they
 * bind, send a start command, pack NavigationInfo into one byte payload, or send exit and drop the
 * binding, while a registered receiver updates the alive and dead flags from text the watch sends.
 */
package com.ixvirix.navigationwear;

import android.content.Context;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.auth.AuthCallback;
import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.client.ServiceConnectionListener;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.PingCallback;
import com.huawei.wearengine.p2p.Receiver;
import com.huawei.wearengine.p2p.SendCallback;
import com.navigationparser.lib.NotificationService;
import com.navigationparser.lib.Parsing.NavigationInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class WearEngineManager {
    /**
     * Created by the first bindWatch that passes the install check, then reused. Later steps such
     * as checkCompanionAppInstalled and sendToWatch call it without a null check, so they rely on
     * bindWatch having run first.
     */
    P2pClient mP2pClient;
    /**
     * Last connected device found by loadConnectedDevice; reset to null at the start of each
     * lookup and by unbindWatch.
     */
    Device connectedDevice = null;
    /**
     * Assigned from connectedDevice only after isAppInstalled reports true; it is the only target
     * that sendToWatch sends to.
     */
    Device connectedDeviceWithApp = null;
    /**
     * Non-null once monitorWearEngineConnectionStatus has run, which makes later calls return
     * early, so the listener is registered once per instance; unbindWatch does not clear it.
     */
    ServiceConnectionListener mServiceConnectionListener = null;
    /**
     * Receiver currently registered, kept so registerMessageReceiving can unregister it before
     * adding a new one.
     */
    Receiver mReceiver = null;

    String PEER_PACKAGE_NAME = "com.ixvirix.navigationwear.watch";
    /**
     * Set on the P2pClient together with PEER_PACKAGE_NAME when the client is first created, and
     * used exactly as written.
     */
    String PEER_FINGERPRINT = "com.ixvirix.navigationwear.watch_" +
            "BFHJOXomr+3I/xQAQ6A53SVhDzL70ByC20PHXaVNSYFAvNBuCi0nF+qck" +
            "/gzFwKV7rE88yS5OBza7GJt2iEfb0g=";

    /**
     * True only after the whole chain from checkAvailableHuaweiDevices through
     * checkCompanionAppInstalled has succeeded, since connectedDeviceWithApp is assigned last.
     */
    boolean isBound(){
        return connectedDevice != null && connectedDeviceWithApp != null;
    }

    void bindWatch(final Context context, boolean alreadyConnected){
        // When Settings reports the watch manager as not installed, nothing is started and no
        // client or listener is created.
        if(!Settings.wcm.huaweiState.isWatchManagerInstalled(context)){
            return;
        }
        // An existing binding is reused: with alreadyConnected true the watch gets a start
        // command, otherwise the call does nothing and nothing is re-checked.
        if(isBound()){
            if(alreadyConnected){
                startActivityOnDevicesWithApp(context);
            }
            return;
        }

        // The client and its peer settings survive unbindWatch, so they are set up only once.
        if(mP2pClient == null){
            mP2pClient = HiWear.getP2pClient(context);
            mP2pClient.setPeerPkgName(PEER_PACKAGE_NAME);
            mP2pClient.setPeerFingerPrint(PEER_FINGERPRINT);
        }

        // Both calls return before any result arrives; binding finishes later inside the
        // callbacks, so isBound is still false right after this returns unless it already was.
        monitorWearEngineConnectionStatus(context);
        checkAvailableHuaweiDevices(context);
    }

    /**
     * First step of the chain. A true answer marks the watch found and moves on to
     * checkPermissionsGranted; a false answer or a failure marks it not found and stops the chain
     * there.
     */
    void checkAvailableHuaweiDevices(final Context context){
        HiWear.getDeviceClient(context)
                .hasAvailableDevices()
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean has) {
                        if (!has) {
                            Settings.wcm.huaweiState.watchFound = false;
                            Settings.wcm.onStateUpdated(context);
                            Log.d("navigationwear_wearengine", "No huawei devices available.");
                            return;
                        }
                        Settings.wcm.huaweiState.watchFound = true;
                        Settings.wcm.onStateUpdated(context);
                        checkPermissionsGranted(context);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Settings.wcm.huaweiState.watchFound = false;
                        Settings.wcm.onStateUpdated(context);
                        Log.e("navigationwear_wearengine", "Error: " + e.getMessage());
                    }
                });
    }

    void checkPermissionsGranted(final Context context){
        HiWear.getAuthClient(context).
                checkPermissions(new Permission[]{
                                    Permission.DEVICE_MANAGER,
                                    Permission.NOTIFY})
                .addOnSuccessListener(new OnSuccessListener<Boolean[]>() {
                                @Override
                                public void onSuccess(Boolean[] result) {
                                    // Both entries of the result must be true; any false entry
                                    // leaves permissionsGranted false and stops the chain until
                                    // requestPermissions triggers a re-check.
                                    if (result[0] && result[1]) {
                                        Settings.wcm.huaweiState.permissionsGranted = true;
                                        Settings.wcm.onStateUpdated(context);
                                        loadConnectedDevice(context);
                                    } else {
                                        Settings.wcm.huaweiState.permissionsGranted = false;
                                        Settings.wcm.onStateUpdated(context);
                                        Log.d("navigationwear_wearengine", "Required permissions are not granted.");
                                    }
                                }
                            })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Settings.wcm.huaweiState.permissionsGranted = false;
                        Settings.wcm.onStateUpdated(context);
                        Log.e("navigationwear_wearengine", "Error: " + e.getMessage());
                    }
                });
    }

    /**
     * Both dialog outcomes, accept and cancel, re-run checkPermissionsGranted, so the state and
     * the rest of the chain follow the actual grant result rather than which callback fired.
     */
    void requestPermissions(final Context context){
        HiWear.getAuthClient(context).requestPermission(new AuthCallback() {
                @Override
                public void onOk(Permission[] permissions) {
                    checkPermissionsGranted(context);
                }
                @Override
                public void onCancel() {
                    checkPermissionsGranted(context);
                }
            } ,Permission.DEVICE_MANAGER, Permission.NOTIFY)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d("navigationwear_wearengine", "The request authorization task is successfully executed.");
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e("navigationwear_wearengine", "Error: " + e.getMessage());
                }
            });
    }

    void loadConnectedDevice(final Context context){
        HiWear.getDeviceClient(context).getBondedDevices()
                .addOnSuccessListener(new OnSuccessListener<List<Device>>() {
                    @Override
                    public void onSuccess(List<Device> deviceList) {
                        // Cleared first so a null, empty or fully disconnected list leaves no
                        // stale device; with several connected devices the loop keeps the last one
                        // in list order.
                        connectedDevice = null;
                        if (deviceList != null && !deviceList.isEmpty()) {
                            for (Device device : deviceList){
                                if(device.isConnected()){
                                    connectedDevice = device;
                                }
                            }
                        }
                        // With no connected device the chain ends here silently, without any state
                        // update.
                        if (connectedDevice != null) {
                            checkCompanionAppInstalled(context);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("navigationwear_wearengine", "Error: " + e.getMessage());
                    }
                });
    }

    void checkCompanionAppInstalled(final Context context) {
        // The connection is checked again because the device may have dropped between the lookup
        // and this call.
        if (connectedDevice != null) {
            if (connectedDevice.isConnected()) {
                mP2pClient.isAppInstalled(connectedDevice, PEER_PACKAGE_NAME)
                        .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                // A missing app clears the shown watch names, so no watch is
                                // listed in the published state.
                                if (!result) {
                                    Settings.wcm.huaweiState.appFound = false;
                                    Settings.wcm.huaweiState.watchNames.clear();
                                    Settings.wcm.onStateUpdated(context);
                                    Log.d("navigationwear_wearengine", "Companion app is not installed.");
                                }else{
                                    // Binding completes here and isBound becomes true; receiving
                                    // is then registered and a ping is sent, which only logs its
                                    // result.
                                    connectedDeviceWithApp = connectedDevice;
                                    Settings.wcm.huaweiState.appFound = true;
                                    Settings.wcm.huaweiState.watchNames.clear();
                                    Settings.wcm.huaweiState.watchNames.add(connectedDeviceWithApp.getName());
                                    Settings.wcm.onStateUpdated(context);
                                    registerMessageReceiving(context);
                                    checkCompanionIsRunning(context);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e("navigationwear_wearengine", "Error: " + e.getMessage());
                            }
                        });
            }
        }
    }

    /**
     * onServiceConnect re-runs checkAvailableHuaweiDevices so the chain resumes when the service
     * comes back, while a disconnect and a registration failure both clear the watch names and
     * publish the state.
     */
    void monitorWearEngineConnectionStatus(final Context context) {
        if(mServiceConnectionListener != null){
            return;
        }
        mServiceConnectionListener = new ServiceConnectionListener() {
            @Override
            public void onServiceConnect() {
                Settings.wcm.huaweiState.wearEngineConnected = true;
                checkAvailableHuaweiDevices(context);
                Log.d("navigationwear_wearengine", "Wear Engine conected.");
            }

            @Override
            public void onServiceDisconnect() {
                Settings.wcm.huaweiState.wearEngineConnected = false;
                Settings.wcm.huaweiState.watchNames.clear();
                Settings.wcm.onStateUpdated(context);
                Log.d("navigationwear_wearengine", "Wear Engine disconected.");
            }
        };
        HiWear.getWearEngineClient(context, mServiceConnectionListener).registerServiceConnectionListener()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Settings.wcm.huaweiState.wearEngineConnected = false;
                        Settings.wcm.huaweiState.watchNames.clear();
                        Settings.wcm.onStateUpdated(context);
                    }
                });
    }

    void registerMessageReceiving(final Context context) {

        // Only messages of type 1 are read, as UTF-8 text; "alive" and "dead" are the only words
        // acted on, and anything else is ignored.
        Receiver receiver = new Receiver() {
            @Override
            public void onReceiveMessage(Message message) {
                if (message.getType() == 1) {
                    String recvMsg = new String(message.getData(), StandardCharsets.UTF_8);
                    if(recvMsg.equals("alive")){
                        Settings.wcm.huaweiState.watchAppIsAlive = true;
                    }
                    else if(recvMsg.equals("dead")){
                        // A dead report while navigation info is present marks a back-exit, which
                        // makes the next onNavigationInfo unbind instead of sending; with no
                        // navigation info only the alive flag drops.
                        if(NotificationService.navigationInfo != null)
                            Settings.wcm.huaweiState.watchAppDeadByBack = true;
                        Settings.wcm.huaweiState.watchAppIsAlive = false;
                    }
                }
            }
        };

        // Without a connected device nothing is registered and the new receiver is simply dropped.
        if(connectedDevice != null){
            if (connectedDevice.isConnected()) {
                // Only the newest receiver stays registered, so a rebind does not stack them.
                if (mReceiver != null)
                    mP2pClient.unregisterReceiver(mReceiver);
                mReceiver = receiver;
                mP2pClient.registerReceiver(connectedDevice, receiver)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e("navigationwear_wearengine", "Error: " + e.getMessage());
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.d("navigationwear_wearengine", "Messages receiving successfully registered.");
                            }
                        });
            }
        }
    }

    void checkCompanionIsRunning(final Context context){
        if(connectedDevice != null){
            if (connectedDevice.isConnected()) {
                // The ping only produces log lines; no flag is changed whatever code comes back.
                mP2pClient.ping(connectedDevice, new PingCallback() {
                    @Override
                    public void onPingResult(int errorCode) {
                        if (errorCode == 202) {
                            Log.d("navigationwear_wearengine", "Watch app is running");
                        } else {
                            Log.d("navigationwear_wearengine", "Watch app is not running");
                        }
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d("navigationwear_wearengine", "Wearable device was successfully pinged.");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("navigationwear_wearengine", "Error: " + e.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Clearing just the two device fields is enough for isBound to return false; the client,
     * connection listener, receiver and state flags all stay in place for the next bindWatch.
     */
    void unbindWatch(Context context){

        connectedDevice = null;
        connectedDeviceWithApp = null;
    }

    /**
     * Sends raw bytes to connectedDeviceWithApp and does nothing when it is null or disconnected,
     * so data passed before binding completes is lost without an error.
     */
    void sendToWatch(final Context context, byte[] data){
        // Create a message.
        Message.Builder builder = new Message.Builder();

        // Set the message content.
        builder.setPayload(data);
        Message message = builder.build();
        SendCallback sendCallback = new SendCallback() {
            @Override
            public void onSendResult(int resultCode) {
                // Result code 207 counts one use in Settings; every other code, like a send
                // failure, triggers a ping that only logs whether the watch app is running.
                if(resultCode == 207){
                    Settings.addUsage(context);
                }
                else {
                    checkCompanionIsRunning(context);
                }
                Log.d("navigationwear_wearengine", "Send result: " + resultCode);
            }
            @Override
            public void onSendProgress(long progress) {
                Log.d("navigationwear_wearengine", "Send progress: " + progress);
            }
        };
        if(connectedDeviceWithApp != null){
            if (connectedDeviceWithApp.isConnected() && message != null){
                mP2pClient.send(connectedDeviceWithApp, message, sendCallback)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.d("navigationwear_wearengine", "Message was successfully sent.");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("navigationwear_wearengine", "Error sending message: " + e.getMessage());
                        checkCompanionIsRunning(context);
                    }
                });
            }
        }
    }

    void sendToWatch(final Context context, NavigationInfo navinfo){
        // Payload layout: the Settings bytes first, then, for each direction string, a 4-byte
        // length followed by its UTF-8 bytes, then the PNG bytes up to the end.
        byte[] infoBytes = Settings.getBytes(context, WatchConnectionManager.WatchType.Huawei, navinfo, false);
        List<String> direction = navinfo.getDirectionStrings(context, true);
        byte[] pngBytes = navinfo.getPngBytes(context, Settings.get(WatchConnectionManager.WatchType.Huawei).getDirectionColor(context));
        // The capacity is summed exactly so the buffer fills with no spare bytes. For example, 10
        // info bytes, the strings "Turn" and "left" (4 bytes each) and a 100-byte PNG give 10 +
        // (4+4) + (4+4) + 100 = 126.
        int capacity = 0;
        for(String s : direction){
            capacity+=s.getBytes(StandardCharsets.UTF_8).length + Integer.BYTES;
        }
        capacity += pngBytes.length;
        capacity += infoBytes.length;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.put(infoBytes);
        for(String s : direction){
            byte[] textBytes = s.getBytes(StandardCharsets.UTF_8);
            // ByteBuffer writes the int big-endian by default; the same UTF-8 encoding as the
            // sizing loop keeps each length equal to what was counted.
            buffer.putInt(textBytes.length);
            buffer.put(textBytes);
        }
        buffer.put(pngBytes);
        // array() hands over the whole backing array, which is exactly the payload because the
        // capacity equals the number of bytes written.
        sendToWatch(context, buffer.array());
    }

    /**
     * Three cases. If the watch app was reported dead by back while bound, the watch is unbound
     * and nothing is sent. If autostart is on without a back-exit, or the app is alive, an unbound
     * state starts bindWatch and this update is dropped, since binding finishes asynchronously.
     * Otherwise a bound watch gets the payload, preceded by a start command when the app is not
     * alive.
     */
    void onNavigationInfo(final Context context, NavigationInfo navinfo){
        if(!Settings.wcm.huaweiState.watchAppIsAlive &&
            Settings.wcm.huaweiState.watchAppDeadByBack &&
                isBound()){
            unbindWatch(context);
        }else if((Settings.get(WatchConnectionManager.WatchType.Huawei).getAutostart(context) &&
                    !Settings.wcm.huaweiState.watchAppDeadByBack) ||
                        Settings.wcm.huaweiState.watchAppIsAlive){
            if(!isBound()){
                bindWatch(context, true);
                return;
            }
        }
        if(isBound()){
            if(!Settings.wcm.huaweiState.watchAppIsAlive){
                startActivityOnDevicesWithApp(context);
            }
            sendToWatch(context, navinfo);
        }
    }

    /**
     * Sends the UTF-8 text "start" through the byte version of sendToWatch, so it reaches only
     * connectedDeviceWithApp and is lost when unbound.
     */
    void startActivityOnDevicesWithApp(final Context context){
        byte[] data = "start".getBytes(StandardCharsets.UTF_8);
        sendToWatch(context, data);
    }

    void onNavigationInfoRemoved(final Context context){
        byte[] data = "exit".getBytes(StandardCharsets.UTF_8);
        // exit is sent before unbindWatch because sendToWatch needs connectedDeviceWithApp;
        // reversing the order would drop the message.
        sendToWatch(context, data);
        unbindWatch(context);

        // Cleared so that a later navigation session can autostart again after a back-exit.
        Settings.wcm.huaweiState.watchAppDeadByBack = false;
    }
}
