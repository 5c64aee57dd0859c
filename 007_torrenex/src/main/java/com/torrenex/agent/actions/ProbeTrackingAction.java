package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Stops the recording of the named probe.
 */
public class ProbeTrackingAction extends NamedTrigger {

    public ProbeTrackingAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void execute() {
        JProfilerController.untrackClass(name);
    }
}
