package com.torrenex.agent.base.settings2;

/**
 * Executes System.gc().
 */
public class GcAction extends TriggerAction implements ImmediateTrigger {

    /**
     * Delegates to runNow, so the sync flag makes no difference.
     */
    @Override
    public void execute(boolean sync) {
        runNow();
    }

    @Override
    public void runNow() {
        System.gc();
    }
}
