/*
 * Resets the thread status through Agent and reports itself as asynchronous through isAsync.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.Agent;

public class ProfilerStopAction extends TriggerAction {

    @Override
    public void execute(boolean sync) {
        Agent.resetThreadStatus();
    }

    @Override
    public boolean isAsync() {
        return true;
    }
}
