/*
 * Adapts the MethodInterceptor callbacks for one method to an ActionDispatcher. Entry, exit and
 * error events are forwarded as invocation, return and throw notifications, each tagged with the
 * MethodIdentifier given at construction.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.interception2.MethodInterceptor;
import com.torrenex.agent.base.interception2.ScriptResolver;
import com.torrenex.agent.trigger.MethodIdentifier;

public class MethodEventListener implements MethodInterceptor {

    private final MethodIdentifier methodRef;
    private final ActionDispatcher handler;

    /**
     * @param methodRef
     *            The entity for the method that the trigger should fire on.
     * @param handler
     *            dispatches notifications to the listeners.
     */
    public MethodEventListener(MethodIdentifier methodRef, ActionDispatcher handler) {
        this.methodRef = methodRef;
        this.handler = handler;
    }

    /**
     * Holds no resources of its own, so releasing has nothing to do.
     */
    @Override
    public void release() {
    }

    @Override
    public void onEnter(Class caller, ScriptResolver refLoader, Object t, Object[] args, int selector) throws Exception {
        // The ScriptResolver and selector are not forwarded; the dispatcher sees only the caller,
        // method, target and arguments.
        handler.notifyInvocation(caller, methodRef, t, args);
    }

    @Override
    public void onExit(Object v, Class caller, ScriptResolver refLoader, int selector) throws Exception {
        handler.notifyReturn(caller, methodRef, v);
    }

    @Override
    public void onError(Throwable ex, Class caller, ScriptResolver refLoader, int selector) throws Exception {
        handler.notifyThrow(caller, methodRef, ex);
    }

}
