package com.torrenex.agent.actions;

import com.torrenex.agent.core.CallTracer;

/**
 * Stops the call tracer.
 */
public class StopRecordingAction extends Trigger {

    @Override
    public void execute() {
        CallTracer.setEnabled(false);
    }
}
