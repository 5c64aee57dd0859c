/*
 * Stops monitor recording on every execute; the initial argument is not used.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;

public class ResetHook extends TriggerAction {
    @Override
    public void execute(boolean initial) {
        AgentController.stopMonitorRecording();
    }
}
