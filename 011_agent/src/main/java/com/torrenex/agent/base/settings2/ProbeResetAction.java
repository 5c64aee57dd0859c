/*
 * Requests an all-objects dump tagged with the configured label; the deferred path passes true as
 * an extra first argument, while execute ignores its sync flag.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.actions.Callback;
import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class ProbeResetAction extends LabelledAction implements Callback {

    public ProbeResetAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void execute(boolean sync) {
        AgentController.triggerAllObjectsDump(label);
    }

    @Override
    public void executeDeferred() {
        AgentController.triggerAllObjectsDump(true, label);
    }

}
