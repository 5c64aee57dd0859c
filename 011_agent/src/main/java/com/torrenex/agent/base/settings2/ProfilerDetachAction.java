/*
 * Calls AgentController.triggerMonitorDump; execute delegates to executeDeferred, so both paths
 * ignore sync and behave the same.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.actions.Callback;
import com.torrenex.agent.base.AgentController;

public class ProfilerDetachAction extends TriggerAction implements Callback {

    @Override
    public void execute(boolean sync) {
        executeDeferred();
    }

    @Override
    public void executeDeferred() {
        AgentController.triggerMonitorDump();
    }
}
