/*
 * Reads blocking and waiting thresholds from the config node, each 0 when absent. Every execute
 * starts monitor recording with them.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class ThresholdSettings extends TriggerAction {
    private int blockingThreshold;
    private int waitingThreshold;

    public ThresholdSettings(ConfigNode node) {
        blockingThreshold = node.getInt("blockingThreshold", 0);
        waitingThreshold = node.getInt("waitingThreshold", 0);
    }

    @Override
    public void execute(boolean initial) {
        AgentController.startMonitorRecording(blockingThreshold, waitingThreshold);
    }
}
