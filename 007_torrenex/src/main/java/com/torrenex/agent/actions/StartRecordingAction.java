package com.torrenex.agent.actions;

import com.torrenex.agent.core.CallTracer;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Starts the call tracer.
 */
public class StartRecordingAction extends Trigger {

    public StartRecordingAction(ConfigNode node) {
    }

    @Override
    public void execute() {
        CallTracer.setEnabled(true);
    }
}
