/*
 * Does the same work as ConsumerService, but under the agent name "NavigationWear2" and writing to
 * Settings.wcm.samsungState2, so two accessory connections can be tracked side by side. The
 * constructor initialises the SDK and builds an SAMessage whose callbacks count sends and map
 * "alive", "dead" and "back" replies onto state flags. findPeers requests peers and
 * onFindPeerAgentsResponse rebuilds mSAPeerAgents, then publishes presence and names through
 * setState. sendData sends only once that list holds peers; before then it starts a search and
 * returns -1.
 */
package com.ixvirix.navigationwear;

import android.content.Context;
import android.util.Log;

import com.navigationparser.lib.NotificationService;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAMessage;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConsumerService2 extends SAAgentV2 {

    private Context mContext = null;
    private SAMessage mMessage = null;
    /**
     * Messaging-capable peers from the last successful search; sendData sends to each, and
     * setState turns their product ids into names.
     */
    private List<SAPeerAgent> mSAPeerAgents = new ArrayList<>();
    /**
     * Remains true if SDK initialisation throws; while it is false no peer is accepted into
     * mSAPeerAgents.
     */
    private boolean mSAMessageFeatureEnabled = true;

    public ConsumerService2(Context context) {
        // The agent name passed to SAAgentV2 differs from ConsumerService's, which keeps the two
        // agents apart.
        super("NavigationWear2", context);
        mContext = context;
        SA mAccessory = new SA();
        try {
            mAccessory.initialize(mContext);
            // 2: message feature
            mSAMessageFeatureEnabled = mAccessory.isFeatureEnabled(2);
        } catch (SsdkUnsupportedException exception) {
            // try to handle SsdkUnsupportedException
            if (processUnsupportedException(exception)) {
                // For every unsupported type except 4 the constructor stops here. mMessage is
                // never created, so every sendData call on this instance returns -1.
                return;
            }
        } catch (Exception exception) {
            // Any other failure is printed and construction goes on with messaging assumed
            // available.
            exception.printStackTrace();
        }

        // The SDK calls these when a send is acknowledged or fails, and when a peer sends data.
        mMessage = new SAMessage(this) {
            @Override
            protected void onSent(SAPeerAgent peerAgent, int id) {
                Log.d(mContext.getPackageName(), "onSent(), id: " + id + ", ToAgent: " + peerAgent.getPeerId());
                // Only acknowledged sends add to the usage count.
                Settings.addUsage(mContext);
            }

            @Override
            protected void onError(SAPeerAgent peerAgent, int id, int errorCode) {
                Log.d(mContext.getPackageName(), "onError(), id: " + id + ", ToAgent: " + peerAgent.getPeerId() + ", errorCode: " + errorCode);
                String outString = null;
                // Translates the SDK error code into a label for the log line that follows.
                switch (errorCode) {
                    case 1793:
                        outString = " FAILURE[ " + errorCode + " ] : PEER_AGENT_UNREACHABLE ";
                        break;
                    case 1794:
                        outString = " FAILURE[ " + errorCode + " ] : PEER_AGENT_NO_RESPONSE ";
                        break;
                    case 1795:
                        outString = " FAILURE[ " + errorCode + " ] : ERROR_PEER_AGENT_NOT_SUPPORTED ";
                        break;
                    case 1796:
                        outString = " FAILURE[ " + errorCode + " ] : ERROR_PEER_SERVICE_NOT_SUPPORTED ";
                        break;
                    case 1797:
                        outString = " FAILURE[ " + errorCode + " ] : ERROR_SERVICE_NOT_SUPPORTED ";
                        break;
                    case 1798:
                        outString = " FAILURE[ " + errorCode + " ] : UNKNOWN ";
                        break;
                }
                Log.i("navigationwear", "NAK Received: " + id + outString);
            }

            @Override
            protected void onReceive(SAPeerAgent peerAgent, byte[] data){
                // Decoded with the platform default charset and matched exactly; any other text is
                // only logged.
                String message = new String(data);
                if(message.equals("alive")){
                    Settings.wcm.samsungState2.watchAppIsAlive = true;
                } else if(message.equals("dead")){
                    Settings.wcm.samsungState2.watchAppIsAlive = false;
                } else if(message.equals("back")) {
                    // "back" marks the app as not alive. While navigationInfo is non-null it also
                    // sets watchAppDeadByBack, which this class never resets.
                    Settings.wcm.samsungState2.watchAppIsAlive = false;
                    if (NotificationService.navigationInfo != null) {
                        Settings.wcm.samsungState2.watchAppDeadByBack = true;
                    }
                } else {
                    Log.i("navigationwear", "Umknown message: " + message);
                }

            }
        };
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // Success needs result 0 and a non-null array; only peers for which both sides support
        // messaging (feature 2) are kept.
        if ((result == 0) && (peerAgents != null)) {
            Log.i("navigationwear", "PEERAGENT_FOUND");
            if(peerAgents.length>0){
                mSAPeerAgents.clear();
            }
            for(SAPeerAgent peerAgent:peerAgents) {
                if(mSAMessageFeatureEnabled
                        && (peerAgent != null) && peerAgent.isFeatureEnabled(2)){
                    mSAPeerAgents.add(peerAgent);
                }
            }
            // watchFound reflects whether any peer was kept; appFound is true because the search
            // succeeded.
            setState(!mSAPeerAgents.isEmpty(), true);
        } else if(result == 1793){
            Log.i("navigationwear", "FINDPEER_DEVICE_NOT_CONNECTED");
            mSAPeerAgents.clear();
            setState(false, false);
        } else if (result == 1794) {
            Log.i("navigationwear", "FINDPEER_SERVICE_NOT_FOUND");
            mSAPeerAgents.clear();
            setState(true, false);
        } else {
            Log.i("navigationwear","No peers have been found!");
            mSAPeerAgents.clear();
            setState(false, false);
        }
    }

    /**
     * Rebuilds watchNames from the current mSAPeerAgents, which must already be updated, then sets
     * both flags and calls onStateUpdated. With an empty list the names stay empty whatever flags
     * are passed.
     */
    private void setState(boolean watchFound, boolean appFound){
        Settings.wcm.samsungState2.watchNames.clear();
        if(!mSAPeerAgents.isEmpty()) {
            for (SAPeerAgent peerAgent : mSAPeerAgents) {
                Settings.wcm.samsungState2.watchNames.add(getNameFromModelNumber(peerAgent.getAccessory().getProductId()));
            }
        }

        Settings.wcm.samsungState2.watchFound = watchFound;
        Settings.wcm.samsungState2.appFound = appFound;

        Settings.wcm.onStateUpdated(mContext);
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    /**
     * Each peer change starts a new search; the array given here is used only to choose the log
     * message.
     */
    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        // find watches
        findPeers();

        if (peerAgents != null) {
            if (result == 1) {
                Log.i("navigationwear", "PEER_AGENT_AVAILABLE");
            } else {
                Log.i("navigationwear", "PEER_AGENT_UNAVAILABLE");
            }
        }
    }


    /* findPeers() method use to retrieve the connected peer agent */
    public void findPeers() {
        // The search result arrives asynchronously in onFindPeerAgentsResponse. Exceptions are
        // only logged, so a failed search looks like one still pending.
        try {
            findPeerAgents();
        } catch (Exception e) {
            Log.d(mContext.getPackageName(), "Error in method findPeers!");
        }
    }

    /*
     * sendData() method use to send the data to peerAgents
     */
    public int sendData(byte[] data) {
        // Gives back the last send's id; -1 means there are no peers (a search is started), there
        // is no SAMessage, or a send threw after possibly reaching earlier peers.
        int id = 0;
        if(mSAPeerAgents.isEmpty()){
            findPeers();
            return -1;
        }

        if (mMessage != null) {
            try {
                for(SAPeerAgent peerAgent:mSAPeerAgents) {
                    id = mMessage.send(peerAgent, data);
                }
            } catch (IOException | IllegalArgumentException exception) {
                exception.printStackTrace();
                Log.i("navigationwear", exception.getMessage());
                return -1;
            }
        } else {
            return -1;
        }
        return id;
    }

    /**
     * Publishes a cleared state and logs by type. It returns false only for type 4, the only case
     * in which the constructor continues and creates mMessage.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        setState(false, false);
        e.printStackTrace();
        int errType = e.getType();
        if (errType == 0
                || errType == 1) {
            /*
             * Your application can not use Samsung Accessory SDK. Your application should work smoothly without using this SDK, or you may want to notify user and close your application gracefully (release resources, stop Service threads, close UI threads, etc.)
             */
        } else if (errType == 2) {
            Log.e(mContext.getPackageName(), "You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == 3) {
            Log.e(mContext.getPackageName(), "You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == 4) {
            Log.e(mContext.getPackageName(), "We recommend that you update your Samsung Accessory SDK before using this application.");
            return false;
        }
        return true;
    }

    /**
     * Exact-match lookup from accessory product id to display name, defaulting to "Watch", with
     * "Samsung " prefixed in every case.
     */
    private String getNameFromModelNumber(String modelNumber){
        String name = "Watch";
        switch(modelNumber){
            case "SM-R500":
                name = "Galaxy Watch Active";
                break;
            case "SM-R800":
            case "SM-R805":
            case "SM-R810":
            case "SM-R815":
                name = "Galaxy Watch";
                break;
            case "SM-R820":
            case "SM-R825":
            case "SM-R830":
            case "SM-R835":
                name = "Galaxy Watch Active 2";
                break;
            case "SM-R840":
            case "SM-R845F":
            case "SM-R850":
            case "SM-R845U":
            case "SM-R855F":
            case "SM-R855U":
                name = "Galaxy Watch 3";
                break;
        }
        return "Samsung " + name;
    }
}
