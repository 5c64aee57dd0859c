package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;

public class ProfilerDetachAction extends TriggerAction implements ImmediateTrigger {

    /**
     * Delegates to runNow, so scheduled and immediate runs do the same thing.
     */
    @Override
    public void execute(boolean sync) {
        runNow();
    }

    @Override
    public void runNow() {
        AgentController.triggerMonitorDump();
    }
}
