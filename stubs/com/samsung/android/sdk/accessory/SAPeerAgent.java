// Stand-in for the watch accessory SDK: a connected watch app. It keeps the bytes it was sent
// and can send text back to the phone agents that found it or sent to it.
package com.samsung.android.sdk.accessory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {

    private final String peerId;
    private final SAPeerAccessory accessory;
    // the agent name this watch app answers, e.g. "NavigationWear" or "NavigationWear2"
    public final String agentName;
    // every message this watch received, in order
    public final List<byte[]> received = new ArrayList<>();
    // phone agents that found this watch or sent to it
    final List<SAAgentV2> agents = new ArrayList<>();

    public SAPeerAgent(String peerId, String productId, String agentName) {
        this.peerId = peerId;
        this.accessory = new SAPeerAccessory(productId);
        this.agentName = agentName;
    }

    public String getPeerId() {
        return peerId;
    }

    // a watch offers only the message feature (2)
    public boolean isFeatureEnabled(int feature) {
        return feature == 2;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    // the watch sends text to the phone: every message of each live agent attached here receives it
    public void sendToPhone(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        for (SAAgentV2 agent : new ArrayList<>(agents)) {
            if (agent.released) {
                continue;
            }
            for (SAMessage message : new ArrayList<>(agent.messages)) {
                message.onReceive(this, data);
            }
        }
    }

    void attach(SAAgentV2 agent) {
        if (!agents.contains(agent)) {
            agents.add(agent);
        }
    }
}
