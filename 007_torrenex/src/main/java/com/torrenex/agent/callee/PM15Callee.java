/*
 * Static entry points that forward Hibernate query, criteria and auto-flush events to a
 * Hibernate4Handler held in the static field probe. Each hook copies the field into a local typed
 * as Hibernate3Handler, which compiles only because Hibernate4Handler is assignable to
 * Hibernate3Handler. Every call therefore goes through the Hibernate3Handler methods, and any
 * override in the Hibernate4Handler type is what actually runs. A null field makes each hook
 * return immediately, and a Throwable from the handler call goes to that handler's onError. Query
 * hooks come in enter, exit and exception triples for the numbers 3, 0 and 1; criteria hooks carry
 * no number, and auto-flush has only enter and exit.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.persistence.Hibernate3Handler;
import com.torrenex.agent.probes.persistence.Hibernate4Handler;

public class PM15Callee {
    // Receives the instrumentation events; may be null
    public static Hibernate4Handler probe;

    public static void __ejt_i_enter_query_3(Class klass, Object thiz) throws Throwable {
        // The static field is read a single time, so the null check, the call and onError all use
        // this same instance even if probe is reassigned meanwhile.
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            // All three hooks of a group pass the same number: here 3, matching exit_query_3 and
            // exception_query_3.
            probe.enterQuery(3, klass, thiz);
        } catch (Throwable t) {
            // Errors from the handler are absorbed here; only a Throwable from onError itself
            // escapes the hook.
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_query_3(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.exitQuery(3, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exception_query_3(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.queryException(3, e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    /**
     * Auto-flush has only enter and exit hooks, and neither passes a variant number.
     */
    public static void __ejt_i_enter_autoFlush(Class klass, Object thiz) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.enterAutoFlush(klass, thiz);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_autoFlush(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.exitAutoFlush(klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_enter_criteria(Class klass, Object thiz) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.enterCriteria(klass, thiz);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_criteria(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.exitCriteria(klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    /**
     * criteriaException gets the exception and the class but no target object, as do all exception
     * hooks here.
     */
    public static void __ejt_i_exception_criteria(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.criteriaException(e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    /**
     * Variant 0 repeats the variant 3 triple; only the int passed to enterQuery, exitQuery and
     * queryException changes.
     */
    public static void __ejt_i_enter_query_0(Class klass, Object thiz) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.enterQuery(0, klass, thiz);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_query_0(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.exitQuery(0, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exception_query_0(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.queryException(0, e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_enter_query_1(Class klass, Object thiz) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.enterQuery(1, klass, thiz);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_query_1(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.exitQuery(1, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    /**
     * This is the last hook of the variant 1 triple; like the other exception hooks, it forwards e
     * without rethrowing it.
     */
    public static void __ejt_i_exception_query_1(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM15Callee.probe;
        if (probe == null) return;
        try {
            probe.queryException(1, e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }
}
