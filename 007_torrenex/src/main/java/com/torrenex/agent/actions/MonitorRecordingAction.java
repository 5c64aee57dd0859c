package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;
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
        JProfilerController.setBufferSize(blockingThreshold, waitingThreshold);
        JProfilerController.startMonitor();
    }
}
