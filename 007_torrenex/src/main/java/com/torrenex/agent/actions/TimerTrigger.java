/*
 * Background trigger whose execute calls AgentControl.resetProbes; it reads no configuration.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.core.AgentControl;

public class TimerTrigger extends Trigger {
    @Override
    public void execute() {
        AgentControl.resetProbes();
    }
    
    @Override
    public boolean isBackground() {
        return true;
    }
}
