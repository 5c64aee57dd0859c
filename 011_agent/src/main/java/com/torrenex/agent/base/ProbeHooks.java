/*
 * Entry points that forward a hook id, class, method parameter and stack-trace object to
 * SplitDispatch, plus up to five runtime arguments or an array of them. Argument slots that a
 * given overload does not use are filled with null. Every Throwable is caught and handed to
 * ProbeRegistry.handleThrowable, so nothing propagates into the calling code. The three-argument
 * overload and flushHooks also print the stack trace.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.probe2.ProbeRegistry;

public class ProbeHooks {

    /**
     * With no runtime arguments, all five runtime slots passed to invokeSplit are null.
     */
    public static void invokeHook(int id, Class<?> clazz, Object methodParam, Object stackTrace) {
        try {
            SplitDispatch.invokeSplit(id, clazz, methodParam, stackTrace, null, null, null, null, null);
        } catch (Throwable t) {
            ProbeRegistry.handleThrowable(t);
        }
    }

    /**
     * Runtime arguments come before the id in each signature but are passed to invokeSplit after
     * the stack-trace object, in the same order.
     */
    public static void invokeHook(Object runtimeParam, int id, Class<?> clazz, Object methodParam, Object stackTrace) {
        try {
            SplitDispatch.invokeSplit(id, clazz, methodParam, stackTrace, runtimeParam, null, null, null, null);
        } catch (Throwable t) {
            ProbeRegistry.handleThrowable(t);
        }
    }

    public static void invokeHook(Object runtimeParam1, Object runtimeParam2, int id, Class<?> clazz, Object methodParam,
            Object stackTrace) {
        try {
            SplitDispatch.invokeSplit(id, clazz, methodParam, stackTrace, runtimeParam1, runtimeParam2, null, null, null);
        } catch (Throwable t) {
            ProbeRegistry.handleThrowable(t);
        }
    }

    public static void invokeHook(Object runtimeParam1, Object runtimeParam2, Object runtimeParam3, int id,
            Class<?> clazz, Object methodParam, Object stackTrace) {
        try {
            SplitDispatch.invokeSplit(id, clazz, methodParam, stackTrace, runtimeParam1, runtimeParam2, runtimeParam3, null, null);
        } catch (Throwable t) {
            ProbeRegistry.handleThrowable(t);
            t.printStackTrace();
        }
    }

    public static void invokeHook(Object runtimeParam1, Object runtimeParam2, Object runtimeParam3, Object runtimeParam4,
            int id, Class<?> clazz, Object methodParam, Object stackTrace) {
        try {
            SplitDispatch.invokeSplit(id, clazz, methodParam, stackTrace, runtimeParam1, runtimeParam2, runtimeParam3, runtimeParam4, null);
        } catch (Throwable t) {
            ProbeRegistry.handleThrowable(t);
        }
    }

    public static void invokeHook(Object runtimeParam1, Object runtimeParam2, Object runtimeParam3, Object runtimeParam4,
            Object runtimeParam5, int id, Class<?> clazz, Object methodParam, Object stackTrace) {
        try {
            SplitDispatch.invokeSplit(id, clazz, methodParam, stackTrace, runtimeParam1, runtimeParam2, runtimeParam3, runtimeParam4, runtimeParam5);
        } catch (Throwable t) {
            ProbeRegistry.handleThrowable(t);
        }
    }

    /**
     * The array of runtime arguments is handed on whole to invokeSplitArray, with no null padding.
     */
    public static void invokeHook(Object[] runtimeParams, int id, Class<?> clazz, Object methodParam, Object stackTrace) {
        try {
            SplitDispatch.invokeSplitArray(id, clazz, methodParam, stackTrace, runtimeParams);
        } catch (Throwable t) {
            ProbeRegistry.handleThrowable(t);
        }
    }

    /**
     * Calls SplitDispatch.flush under the same catch-all handling as the hooks, and also prints
     * the stack trace.
     */
    public static void flushHooks() {
        try {
            SplitDispatch.flush();
        } catch (Throwable t) {
            ProbeRegistry.handleThrowable(t);
            t.printStackTrace();
        }
    }

}
