package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;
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
        JProfilerController.untrackInvocations(name, typeInfo.getDescriptions(), typeInfo.getObjectType(), typeInfo.getValueType());
    }
}
