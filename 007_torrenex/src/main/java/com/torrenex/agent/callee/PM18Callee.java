/*
 * Static enter and exit hooks that forward JPA query events to the JpaHandler in the static field
 * probe. Both hooks do nothing while that field is null, and each routes a Throwable from the
 * handler call to onError on the handler read again from the field.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.persistence.JpaHandler;

public class PM18Callee {
    // Receives the instrumentation events; may be null
    public static JpaHandler probe;

    public static void __ejt_i_enter_query(Class klass, Object thiz) throws Throwable {
        final JpaHandler probe = PM18Callee.probe;
        if (probe == null) return;
        try {
            probe.enterQuery(klass, thiz);
        } catch (Throwable t) {
            PM18Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exit_query(Class klass) throws Throwable {
        final JpaHandler probe = PM18Callee.probe;
        if (probe == null) return;
        try {
            probe.exitQuery(klass);
        } catch (Throwable t) {
            PM18Callee.probe.onError(t);
        }
    }
}
