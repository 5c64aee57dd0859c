package com.torrenex.agent.actions;

import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Starts tracking the invocations of the named probe: the descriptions, object type and value type.
 */
public class StartCallTracerAction extends TypedNamedTrigger {

    public StartCallTracerAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void execute() {
        ProbeControl.attachProbe(name, typeInfo.getDescriptions(), typeInfo.getObjectType(), typeInfo.getValueType());
    }
}
