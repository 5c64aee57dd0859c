package com.torrenex.agent.actions;

import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Starts the recording of the named probe, with its events if asked for.
 */
public class StartProbeRecordingAction extends NamedTrigger {
    private boolean events;

    public StartProbeRecordingAction(ConfigNode node) {
        super(node);
        events = node.getBooleanAttribute("events", false);
    }

    @Override
    public void execute() {
        ProbeControl.enableProbe(name, events);
    }
}
