/*
 * Static entry points that pass execute and flush events to the ExecuteFlushProbe stored in the
 * static field probe. A hook does nothing while the field is null; otherwise it makes one probe
 * call. A Throwable from that call is handed to onError on the probe read again from the field.
 * Execute has enter, exit and exception hooks, while flush has only enter and exit.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.persistence.ExecuteFlushProbe;

public class PM17Callee {
    // Receives the instrumentation events; may be null
    public static ExecuteFlushProbe probe;

    public static void __ejt_i_enter_execute(Class klass, Object thiz) throws Throwable {
        final ExecuteFlushProbe probe = PM17Callee.probe;
        if (probe == null) return;
        try {
            probe.enterExecute(klass, thiz);
        } catch (Throwable t) {
            PM17Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exit_execute(Class klass) throws Throwable {
        final ExecuteFlushProbe probe = PM17Callee.probe;
        if (probe == null) return;
        try {
            probe.exitExecute(klass);
        } catch (Throwable t) {
            PM17Callee.probe.onError(t);
        }
    }

    /**
     * The exception hook hands e to executeException and does not rethrow it.
     */
    public static void __ejt_i_exception_execute(Throwable e, Class klass) throws Throwable {
        final ExecuteFlushProbe probe = PM17Callee.probe;
        if (probe == null) return;
        try {
            probe.executeException(e, klass);
        } catch (Throwable t) {
            PM17Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_enter_flush(Class klass, Object thiz) throws Throwable {
        final ExecuteFlushProbe probe = PM17Callee.probe;
        if (probe == null) return;
        try {
            probe.enterFlush(klass, thiz);
        } catch (Throwable t) {
            PM17Callee.probe.onError(t);
        }
    }

    /**
     * Exit hooks pass the class but no target object.
     */
    public static void __ejt_i_exit_flush(Class klass) throws Throwable {
        final ExecuteFlushProbe probe = PM17Callee.probe;
        if (probe == null) return;
        try {
            probe.exitFlush(klass);
        } catch (Throwable t) {
            PM17Callee.probe.onError(t);
        }
    }
}
