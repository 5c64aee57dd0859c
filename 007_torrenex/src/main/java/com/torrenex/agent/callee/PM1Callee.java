/*
 * Static entry points that forward JDBC statement events (prepare, execute, prepared execute,
 * batch execute, and batch add or clear) to the hook stored in the static field probe. The field
 * is declared as JdbcConnectionHook, but every hook reads it into a BaseStatementProbe local,
 * which compiles only because JdbcConnectionHook is assignable to BaseStatementProbe. Each hook
 * returns while the field is null, makes one call on the local, and on a Throwable calls onError
 * on the handler read again from the field. Prepare, execute, prepared execute and batch execute
 * have enter, exit and exception hooks; the add-batch and clear-batch events have an enter hook
 * only.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.api.JdbcConnectionHook;
import com.torrenex.agent.probes.BaseStatementProbe;

public class PM1Callee {
    // Receives the instrumentation events; may be null
    public static JdbcConnectionHook probe;

    /**
     * The sql argument is cast to String inside the try, so a non-String value ends as a
     * ClassCastException passed to onError. A null sql reaches enterExecute as null.
     */
    public static void __ejt_i_enter_execute(Class klass, Object thiz, Object sql) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.enterExecute(klass, thiz, (String)sql);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exit_execute(Class klass) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.exitExecute(klass);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exception_execute(Throwable e, Class klass) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.executeException(e, klass);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    /**
     * This hook passes no SQL text and has no exit or exception hook, so the handler hears only
     * that the call began.
     */
    public static void __ejt_i_enter_addBatchPrep(Class klass, Object thiz) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.enterAddBatchPrepared(klass, thiz);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_enter_clearBatch(Class klass, Object thiz) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.enterClearBatch(klass, thiz);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_enter_execPrep(Class klass, Object thiz) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.enterExecutePrepared(klass, thiz);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exit_execPrep(Class klass) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.exitExecutePrepared(klass);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exception_execPrep(Throwable e, Class klass) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.executePreparedException(e, klass);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    /**
     * The same String cast as in enter_execute is applied to the SQL being prepared, with the same
     * ClassCastException and null behavior.
     */
    public static void __ejt_i_enter_prepare(Class klass, Object thiz, Object sql) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.enterPrepare(klass, thiz, (String)sql);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    /**
     * This is the only exit hook in this class that receives the target object, and it takes that
     * object before the class. It passes both to exitPrepare in that order, so callers must supply
     * them in this order.
     */
    public static void __ejt_i_exit_prepare(Object thiz, Class klass) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.exitPrepare(thiz, klass);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exception_prepare(Throwable e, Class klass) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.prepareException(e, klass);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    /**
     * The batch-execution triple mirrors the execute triple but passes no SQL text.
     */
    public static void __ejt_i_enter_execBatch(Class klass, Object thiz) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.enterExecuteBatch(klass, thiz);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exit_execBatch(Class klass) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.exitExecuteBatch(klass);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    public static void __ejt_i_exception_execBatch(Throwable e, Class klass) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.executeBatchException(e, klass);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }

    /**
     * Batch add with SQL text casts sql the same way as enter_execute; like the other batch-add
     * hook, it has no exit or exception counterpart.
     */
    public static void __ejt_i_enter_addBatch(Class klass, Object thiz, Object sql) throws Throwable {
        final BaseStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.enterAddBatch(klass, thiz, (String)sql);
        } catch (Throwable t) {
            PM1Callee.probe.onError(t);
        }
    }
}
