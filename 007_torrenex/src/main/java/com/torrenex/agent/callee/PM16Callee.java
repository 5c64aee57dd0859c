/*
 * Static entry points that forward EclipseLink pre-query flush and read-execution events to the
 * EclipseLinkHandler in the static field probe. Each hook returns at once when the field is null
 * and otherwise makes one handler call. If that call throws, the catch block looks up probe from
 * the static field again and calls onError on it. Read execution has enter, exit and exception
 * hooks, while pre-query flush has only enter and exit.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.persistence.EclipseLinkHandler;

public class PM16Callee {
    // Receives the instrumentation events; may be null
    public static EclipseLinkHandler probe;

    public static void __ejt_i_enter_preQueryFlush(Class klass, Object thiz) throws Throwable {
        final EclipseLinkHandler probe = PM16Callee.probe;
        if (probe == null) return;
        try {
            probe.enterPreQueryFlush(klass, thiz);
        } catch (Throwable t) {
            // The catch reads PM16Callee.probe rather than the local copy, so onError goes to
            // whatever handler the field holds at that moment.
            PM16Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exit_preQueryFlush(Class klass) throws Throwable {
        final EclipseLinkHandler probe = PM16Callee.probe;
        if (probe == null) return;
        try {
            probe.exitPreQueryFlush(klass);
        } catch (Throwable t) {
            PM16Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_enter_executeRead(Class klass, Object thiz) throws Throwable {
        final EclipseLinkHandler probe = PM16Callee.probe;
        if (probe == null) return;
        try {
            probe.enterExecuteRead(klass, thiz);
        } catch (Throwable t) {
            PM16Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exit_executeRead(Class klass) throws Throwable {
        final EclipseLinkHandler probe = PM16Callee.probe;
        if (probe == null) return;
        try {
            probe.exitExecuteRead(klass);
        } catch (Throwable t) {
            PM16Callee.probe.onError(t);
        }
    }

    /**
     * e is passed to executeReadException and not rethrown, so the hook returns normally unless
     * onError throws.
     */
    public static void __ejt_i_exception_executeRead(Throwable e, Class klass) throws Throwable {
        final EclipseLinkHandler probe = PM16Callee.probe;
        if (probe == null) return;
        try {
            probe.executeReadException(e, klass);
        } catch (Throwable t) {
            PM16Callee.probe.onError(t);
        }
    }
}
