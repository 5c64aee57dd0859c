/*
 * Passes the configured name, or an empty string if the node has none, to
 * AgentController.stopTracking each time the action runs.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class NamedCallAction extends NamedAction {

    public NamedCallAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void execute(boolean sync) {
        AgentController.stopTracking(name);
    }
}
