/*
 * Stops the call tracer on every execute, regardless of the initial argument.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;

public class FinishHook extends TriggerAction {
    @Override
    public void execute(boolean initial) {
        AgentController.stopCallTracer();
    }
}
