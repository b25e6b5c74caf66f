/*
 * Connects a phone to a Samsung watch over up to two Samsung Accessory agents, one per connection,
 * and forwards navigation updates to them. Binding only requests an agent; the matching callback
 * stores it in mConsumerService or mConsumerService2, and that non-null field is the bound state.
 * On each update, each connection reads its shared state in Settings.wcm. The connection is
 * released if the watch app was closed by back, bound if autostart or an alive response allows it,
 * and otherwise the update is sent. Removing navigation sends a one-byte zero message, releases
 * both agents and clears the closed-by-back flags.
 */
package com.ixvirix.navigationwear;

import android.content.Context;
import android.util.Log;

import com.navigationparser.lib.Parsing.NavigationInfo;
import com.samsung.android.sdk.accessory.SAAgentV2;

import java.nio.ByteBuffer;

public class SapServiceManager {
	/**
	 * Assigned only in mAgentCallback and set back to null on release, so it stays null while a
	 * request is pending or has failed.
	 */
	private ConsumerService mConsumerService = null;
    private ConsumerService2 mConsumerService2 = null;

	boolean isBound() {
		return isBound1() || isBound2();
	}

	boolean isBound1() {
		return mConsumerService != null;
	}

	boolean isBound2() {
		return mConsumerService2 != null;
	}

	/**
	 * Both requests finish later in the callbacks, so isBound still returns false right after this
	 * call.
	 */
	void bindWatch(Context context, boolean lookForDs) {
		bindWatch1(context, lookForDs);
		bindWatch2(context, lookForDs);
	}

	void bindWatch1(Context context, boolean lookForDs)
	{
		// No agent is requested while isTizenWatchManagerInstalled reports false.
		if (!WatchConnectionManager.SamsungState.isTizenWatchManagerInstalled(context)) {
			return;
		}
		try {
			SAAgentV2.requestAgent(context, ConsumerService.class.getName(), mAgentCallback);
		} catch (Exception e) {
			Log.e("navigationwear", "Sap service manager: " + e.getMessage());
		}
	}

	void bindWatch2(Context context, boolean lookForDs)
	{
		if (!WatchConnectionManager.SamsungState.isTizenWatchManagerInstalled(context)) {
			return;
		}
		try {
			SAAgentV2.requestAgent(context, ConsumerService2.class.getName(), mAgentCallback2);
		} catch (Exception e) {
			Log.e("navigationwear", "Sap service manager: " + e.getMessage());
		}
	}

	void unbindWatch(Context context) {
		try {
            if(mConsumerService != null) {
                mConsumerService.releaseAgent();
                mConsumerService = null;
            }

            if(mConsumerService2 != null) {
                mConsumerService2.releaseAgent();
                mConsumerService2 = null;
            }
		} catch (Exception e) {
            Log.e("navigationwear", "Sap service manager: " + e.getMessage());
		}
	}

    void sendToWatch(byte[] message) {
        // Each send has its own try, so an exception from the first does not skip the second.
        try {
            if(mConsumerService != null)
                mConsumerService.sendData(message);
        } catch (Exception e) {
            Log.e("navigationwear", "Sap service manager: " + e.getMessage());
        }
        try {
            if(mConsumerService2 != null)
                mConsumerService2.sendData(message);
        } catch (Exception e) {
            Log.e("navigationwear", "Sap service manager: " + e.getMessage());
        }
    }

	/**
	 * The message is the settings bytes, then the direction bytes, then the image bytes, with no
	 * separators or lengths. For example, 10 + 2 + 500 bytes make one 512-byte array. The image is
	 * drawn in the Samsung direction color.
	 */
	void sendToWatch(Context context, NavigationInfo info) {

		byte[] message = Settings.getBytes(context, WatchConnectionManager.WatchType.Samsung, info, false);
        byte[] directionBytes = info.getDirectionBytes(context, false);
        byte[] imageBytes = info.getBitmapBytes(context, Settings.get(WatchConnectionManager.WatchType.Samsung).getDirectionColor(context));

        ByteBuffer b = ByteBuffer.allocate(message.length + directionBytes.length + imageBytes.length);
        b.put(message);
        b.put(directionBytes);
        b.put(imageBytes);

        // The buffer was allocated to exactly the sum of the three parts, so its backing array has
        // no spare bytes.
        sendToWatch(b.array());
    }

	void onNavigationInfo(Context context, NavigationInfo info) {

		// Connection 1 is handled first, which is why onNavigationInfo2 leaves sending to it
		// whenever it is bound.
		onNavigationInfo1(context, info);
		onNavigationInfo2(context, info);
	}

	void onNavigationInfo1(Context context, NavigationInfo info) {

		// unbind when the watch app was closed by back and is no longer alive
		if(!Settings.wcm.samsungState1.watchAppIsAlive &&
				Settings.wcm.samsungState1.watchAppDeadByBack &&
				isBound1()) {
			// Only this service is released, so the second connection stays.
			mConsumerService.releaseAgent();
			mConsumerService = null;
			return;
		}

		// bind if "autostart" is enabled (and the watch app was not closed by back) or we got an alive response;
		// an alive response overrides both
		if((Settings.get(WatchConnectionManager.WatchType.Samsung).getAutostart(context)
                && !Settings.wcm.samsungState1.watchAppDeadByBack
                || Settings.wcm.samsungState1.watchAppIsAlive)
				&& !isBound1()) {

			bindWatch1(context, true);
			return;
		}

		// This overload sends to both bound agents, not only the first.
		if(isBound1())
			sendToWatch(context, info);
	}

	void onNavigationInfo2(Context context, NavigationInfo info) {

		if(!Settings.wcm.samsungState2.watchAppIsAlive &&
				Settings.wcm.samsungState2.watchAppDeadByBack && isBound2()) {

			mConsumerService2.releaseAgent();
			mConsumerService2 = null;
			return;
		}

		// Example: autostart on and closed by back with no alive response means no bind. Once an
		// alive response arrives, the connection binds whatever the other two values are.
		if((Settings.get(WatchConnectionManager.WatchType.Samsung).getAutostart(context)
                && !Settings.wcm.samsungState2.watchAppDeadByBack
                || Settings.wcm.samsungState2.watchAppIsAlive)
				&& !isBound2()) {

			bindWatch2(context, true);
			return;
		}

		// The first service's handler has already sent this update to every bound service.
		if(isBound2() && !isBound1())
			sendToWatch(context, info);
	}

	void onNavigationInfoRemoved(Context context) {
        // The zero byte is sent before unbinding, because after unbindWatch both fields are null
        // and nothing would be sent.
        sendToWatch(new byte[1]);
		unbindWatch(context);
		// Clearing the flags lets autostart bind again on the next navigation update.
		Settings.wcm.samsungState1.watchAppDeadByBack = false;
		Settings.wcm.samsungState2.watchAppDeadByBack = false;
	}

    private SAAgentV2.RequestAgentCallback mAgentCallback = new SAAgentV2.RequestAgentCallback() {

        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            try {
                // Storing the agent marks connection 1 as bound, and findPeers starts looking for
                // the watch. If onError runs instead, the field stays null.
                mConsumerService = (ConsumerService)agent;
                if(mConsumerService != null)
                    mConsumerService.findPeers();
            } catch (Exception e) {
                Log.e("navigationwear", "Sap service manager: " + e.getMessage());
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e("navigationwear", "Sap service manager: " + errorCode + ". ErrorMsg: " + message);
        }
    };

    /**
     * Works like mAgentCallback, but for the second connection.
     */
    private SAAgentV2.RequestAgentCallback mAgentCallback2 = new SAAgentV2.RequestAgentCallback() {

        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            try {
                mConsumerService2 = (ConsumerService2)agent;
                if(mConsumerService2 != null)
                    mConsumerService2.findPeers();
            } catch (Exception e) {
                Log.e("navigationwear", "Sap service manager: " + e.getMessage());
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e("navigationwear", "Sap service manager: " + errorCode + ". ErrorMsg: " + message);
        }
    };
}
