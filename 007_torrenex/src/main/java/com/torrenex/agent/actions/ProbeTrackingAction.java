package com.torrenex.agent.actions;

import com.torrenex.agent.probe.ProbeControl;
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
        ProbeControl.disableProbe(name);
    }
}
