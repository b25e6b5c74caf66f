// Stand-in for the watch accessory SDK: a message channel of one agent. send() hands the
// bytes to the watch; the watch's replies arrive in onReceive.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SAMessage {

    private final SAAgentV2 agent;
    private int lastId = 0;

    public SAMessage(SAAgentV2 agent) {
        if (agent == null) {
            throw new IllegalArgumentException("agent is null");
        }
        this.agent = agent;
        agent.messages.add(this);
    }

    // returns the id of this send (1, 2, 3, ...); a watch that is no longer connected
    // gets nothing and onError reports 1793 (unreachable)
    public int send(SAPeerAgent peer, byte[] data) throws IOException {
        if (peer == null || data == null) {
            throw new IllegalArgumentException("peer or data is null");
        }
        if (agent.released) {
            throw new IOException("agent was released");
        }
        int id = ++lastId;
        if (!SAAgentV2.connectedPeers.contains(peer)) {
            onError(peer, id, 1793);
            return id;
        }
        agent.attach(peer);
        peer.received.add(data.clone());
        onSent(peer, id);
        return id;
    }

    protected abstract void onSent(SAPeerAgent peerAgent, int id);

    protected abstract void onError(SAPeerAgent peerAgent, int id, int errorCode);

    protected abstract void onReceive(SAPeerAgent peerAgent, byte[] data);
}
