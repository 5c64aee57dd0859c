package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;

/**
 * Stops the monitor recording.
 */
public class FlushAction extends Trigger {

    @Override
    public void execute() {
        JProfilerController.stopMonitor();
    }
}
