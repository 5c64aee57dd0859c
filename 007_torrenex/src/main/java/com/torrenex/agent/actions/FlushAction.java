package com.torrenex.agent.actions;

import com.torrenex.agent.probe.ProbeControl;

/**
 * Stops the monitor recording.
 */
public class FlushAction extends Trigger {

    @Override
    public void execute() {
        ProbeControl.reportNow();
    }
}
