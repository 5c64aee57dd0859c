package com.torrenex.agent.base.settings2;

/**
 * A trigger action that does nothing.
 */
public class NoOpAction extends TriggerAction {

    @Override
    public void execute(boolean sync) {
    }

    /**
     * Reported as asynchronous even though execute does nothing.
     */
    @Override
    public boolean isAsync() {
        return true;
    }
}
