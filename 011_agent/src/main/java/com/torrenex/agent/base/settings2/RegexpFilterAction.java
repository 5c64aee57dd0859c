/*
 * Requests an MBean snapshot through AgentController, passing the inherited label and a regexp
 * read from the config, each an empty string when the node has none.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Triggers a MBean snapshot.
 */
public class RegexpFilterAction extends LabelledAction {

    private final String regexp;

    public RegexpFilterAction(ConfigNode node) {
        super(node);
        this.regexp = node.getString("regexp", "");
    }

    @Override
    public void execute(boolean sync) {
        AgentController.triggerMBeanSnapshot(label, regexp);
    }
}
