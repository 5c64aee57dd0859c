/*
 * Stops tracking through AgentController, passing the inherited name together with the keys, type
 * and aggregation gathered into flagCodes.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class TypedCallAction extends TypedAction {

    public TypedCallAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void execute(boolean sync) {
        AgentController.stopTracking(name, flagCodes.getKeys(), flagCodes.getType(), flagCodes.getAggregation());
    }
}
