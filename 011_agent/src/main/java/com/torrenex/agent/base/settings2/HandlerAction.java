package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.trigger.ActionDispatcher.InvocationListener;

/**
 * A trigger action that provides an invocation listener, e.g. for a method trigger.
 */
public abstract class HandlerAction extends TriggerAction {

    /**
     * Set once at construction, so getListener always returns the same instance.
     */
    private InvocationListener listener;

    /**
     * Creates the action with an invocation listener to pass the invocations to.
     *
     * @param listener the invocation listener
     */
    protected HandlerAction(InvocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute(boolean sync) {
        // nothing to do for the action, all callbacks are handled via the listener
    }

    /**
     * Returns the invocation listener of this handler action.
     *
     * @return the invocation listener
     */
    public InvocationListener getListener() {
        return listener;
    }

    /**
     * Always asynchronous, since the work happens in listener callbacks rather than in execute.
     */
    @Override
    public boolean isAsync() {
        return true;
    }
}
