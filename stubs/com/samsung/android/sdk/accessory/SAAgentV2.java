// Stand-in for the watch accessory SDK: a phone-side agent. connectedPeers holds the watches
// that are connected (filled by the start or a test, or by connect and disconnect, which tell the
// agents); callbacks run at once on the caller's thread.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class SAAgentV2 {

    // the connected watches
    public static final List<SAPeerAgent> connectedPeers = new ArrayList<>();
    // the agents that were created and not released
    private static final List<SAAgentV2> agents = new ArrayList<>();

    // code given to RequestAgentCallback.onError when the agent cannot be created
    private static final int ERROR_AGENT_NOT_CREATED = 1;

    private final String name;
    boolean released = false;
    final List<SAMessage> messages = new ArrayList<>();
    // watches this agent is attached to (found or sent to)
    private final List<SAPeerAgent> peers = new ArrayList<>();

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    protected SAAgentV2(String name, Context context) {
        this.name = name;
        agents.add(this);
    }

    public static void reset() {
        connectedPeers.clear();
        agents.clear();
    }

    // a watch connects to the phone: each agent hears it as available (1)
    public static void connect(SAPeerAgent peer) {
        connectedPeers.add(peer);
        peersUpdated(peer, 1);
    }

    // a watch leaves the phone: each agent hears it as unavailable (2)
    public static void disconnect(SAPeerAgent peer) {
        connectedPeers.remove(peer);
        peersUpdated(peer, 2);
    }

    private static void peersUpdated(SAPeerAgent peer, int result) {
        for (SAAgentV2 agent : new ArrayList<>(agents)) {
            agent.onPeerAgentsUpdated(new SAPeerAgent[]{peer}, result);
        }
    }

    // creates className through its public (Context) constructor and hands it to the callback
    public static void requestAgent(Context context, String className, RequestAgentCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        SAAgentV2 agent;
        try {
            Class<?> cls = Class.forName(className, true, SAAgentV2.class.getClassLoader());
            if (!SAAgentV2.class.isAssignableFrom(cls)) {
                callback.onError(ERROR_AGENT_NOT_CREATED, className + " is not an agent");
                return;
            }
            agent = (SAAgentV2) cls.getConstructor(Context.class).newInstance(context);
        } catch (InvocationTargetException e) {
            callback.onError(ERROR_AGENT_NOT_CREATED, "Agent " + className + " failed: " + e.getCause());
            return;
        } catch (Exception e) {
            callback.onError(ERROR_AGENT_NOT_CREATED, "Cannot create agent " + className + ": " + e);
            return;
        }
        callback.onAgentAvailable(agent);
    }

    // answers with the connected watches of this agent's name (0), 1793 when no watch is
    // connected, 1794 when watches are connected but none answers this name
    public void findPeerAgents() {
        if (released) {
            return;
        }
        List<SAPeerAgent> found = new ArrayList<>();
        for (SAPeerAgent peer : connectedPeers) {
            if (name != null && name.equals(peer.agentName)) {
                found.add(peer);
            }
        }
        if (connectedPeers.isEmpty()) {
            onFindPeerAgentsResponse(null, 1793);
        } else if (found.isEmpty()) {
            onFindPeerAgentsResponse(null, 1794);
        } else {
            for (SAPeerAgent peer : found) {
                attach(peer);
            }
            onFindPeerAgentsResponse(found.toArray(new SAPeerAgent[0]), 0);
        }
    }

    // the agent stops receiving and its messages detach from the watches
    public void releaseAgent() {
        released = true;
        agents.remove(this);
        for (SAPeerAgent peer : peers) {
            peer.agents.remove(this);
        }
        peers.clear();
    }

    void attach(SAPeerAgent peer) {
        if (!peers.contains(peer)) {
            peers.add(peer);
        }
        peer.attach(this);
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
    }
}
