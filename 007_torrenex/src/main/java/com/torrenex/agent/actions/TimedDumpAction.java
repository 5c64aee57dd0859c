package com.torrenex.agent.actions;

import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Stops tracking the invocations of the named probe.
 */
public class TimedDumpAction extends TypedNamedTrigger {

    public TimedDumpAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void execute() {
        ProbeControl.detachProbe(name, typeInfo.getDescriptions(), typeInfo.getObjectType(), typeInfo.getValueType());
    }
}
