package com.torrenex.agent.actions;

import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Starts the monitor recording with the blocking and waiting thresholds as its buffer limits.
 */
public class MonitorRecordingAction extends Trigger {
    private int blockingThreshold;
    private int waitingThreshold;

    public MonitorRecordingAction(ConfigNode node) {
        blockingThreshold = node.getIntAttribute("blockingThreshold", 0);
        waitingThreshold = node.getIntAttribute("waitingThreshold", 0);
    }

    @Override
    public void execute() {
        ProbeControl.setLimits(blockingThreshold, waitingThreshold);
        ProbeControl.stopAll();
    }
}
