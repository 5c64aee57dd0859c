package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class CallSettings extends TypedAction {
    public CallSettings(ConfigNode node) {
        super(node);
    }

    /**
     * Hands over the name plus the codes and descriptions collected when the node was read;
     * initial is ignored.
     */
    @Override
    public void execute(boolean initial) {
        AgentController.startTracking(name, flagCodes.getKeys(), flagCodes.getType(), flagCodes.getAggregation());
    }
}
