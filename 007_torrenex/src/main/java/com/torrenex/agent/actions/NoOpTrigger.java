/*
 * Trigger that does nothing and reports itself as background.
 */
package com.torrenex.agent.actions;

public class NoOpTrigger extends Trigger {
    @Override
    public void execute() {
    }
    
    @Override
    public boolean isBackground() {
        return true;
    }
}
