/*
 * Requests a garbage collection through System.gc(), the same way whether run directly or
 * deferred.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.actions.Callback;

/**
 * Executes System.gc().
 */
public class GcAction extends TriggerAction implements Callback {

    @Override
    public void execute(boolean sync) {
        executeDeferred();
    }

    @Override
    public void executeDeferred() {
        System.gc();
    }
}
