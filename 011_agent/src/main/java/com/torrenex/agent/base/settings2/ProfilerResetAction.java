/*
 * Calls AgentController.markHeap each time it runs, ignoring the sync flag.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;

public class ProfilerResetAction extends TriggerAction {

    @Override
    public void execute(boolean sync) {
        AgentController.markHeap();
    }

}
