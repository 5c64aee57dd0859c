/*
 * Static entry points that forward Hibernate query, classic-query, criteria and auto-flush events
 * to whichever Hibernate3Handler is stored in the shared static field probe. Every method follows
 * one pattern: copy probe into a local, return at once when it is null, call one handler method,
 * and pass any Throwable from that call to the same handler's onError instead of letting it reach
 * the caller. Query and classic-query hooks come in enter, exit and exception triples that give
 * the handler a fixed int (0, 1 or 3) matching the method-name suffix. Criteria hooks carry no
 * such number, and auto-flush has only enter and exit.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.persistence.Hibernate3Handler;

public class PM14Callee {
    // Receives the instrumentation events; may be null
    public static Hibernate3Handler probe;

    public static void __ejt_i_enter_classicQuery_3(Class klass, Object thiz, Object queryString) throws Throwable {
        // Because the static field is read only once, the handler tested for null is the one that
        // is invoked and the one that receives the error.
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            // The cast runs inside the try, so a queryString that is not a String becomes a
            // ClassCastException routed to onError. A null queryString passes through as a null
            // String.
            probe.enterClassicQuery(3, klass, thiz, (String)queryString);
        } catch (Throwable t) {
            // Only failures of the handler call are caught here. A Throwable thrown by onError
            // itself is not caught and leaves the hook through its throws Throwable clause.
            probe.onError(t);
        }
    }

    /**
     * Exit hooks receive the class but not the target object, so the handler gets no instance with
     * which to pair this exit to its enter call.
     */
    public static void __ejt_i_exit_classicQuery_3(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.exitClassicQuery(3, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    /**
     * e is handed to classicQueryException and is not rethrown. This hook returns normally unless
     * onError throws.
     */
    public static void __ejt_i_exception_classicQuery_3(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.classicQueryException(3, e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_enter_query_3(Class klass, Object thiz) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.enterQuery(3, klass, thiz);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_query_3(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.exitQuery(3, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exception_query_3(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.queryException(3, e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    /**
     * Auto-flush hooks pass no variant number and, unlike the query groups, have no matching
     * exception hook here.
     */
    public static void __ejt_i_enter_autoFlush(Class klass, Object thiz) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.enterAutoFlush(klass, thiz);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_autoFlush(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.exitAutoFlush(klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    /**
     * Criteria hooks take no int, and criteriaException receives only e and klass.
     */
    public static void __ejt_i_enter_criteria(Class klass, Object thiz) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.enterCriteria(klass, thiz);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_criteria(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.exitCriteria(klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exception_criteria(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.criteriaException(e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    /**
     * This is the same enter, exit and exception triple as variant 3 above, with 0 passed to the
     * handler. Only the constant differs between the numbered groups.
     */
    public static void __ejt_i_enter_query_0(Class klass, Object thiz) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.enterQuery(0, klass, thiz);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_query_0(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.exitQuery(0, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exception_query_0(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.queryException(0, e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_enter_query_1(Class klass, Object thiz) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.enterQuery(1, klass, thiz);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_query_1(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.exitQuery(1, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exception_query_1(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.queryException(1, e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    /**
     * Classic-query variant 0 mirrors classicQuery_3, including the String cast of queryString
     * inside the try.
     */
    public static void __ejt_i_enter_classicQuery_0(Class klass, Object thiz, Object queryString) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.enterClassicQuery(0, klass, thiz, (String)queryString);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exit_classicQuery_0(Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.exitClassicQuery(0, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }

    public static void __ejt_i_exception_classicQuery_0(Throwable e, Class klass) throws Throwable {
        final Hibernate3Handler probe = PM14Callee.probe;
        if (probe == null) return;
        try {
            probe.classicQueryException(0, e, klass);
        } catch (Throwable t) {
            probe.onError(t);
        }
    }
}
