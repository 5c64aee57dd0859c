package com.torrenex.agent.core;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.cache.ProbeHandler;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.util.MethodSetPayload;
import com.torrenex.agent.common.collections.HashIntMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Central registry of installed invocation probes.
 * <p>
 * Installs probes into the native agent, dispatches invoke/return/throw callbacks to their handlers,
 * and maintains the probe table.
 */
public class ProbeRegistry
{
    /**
     * Whether probe dispatching is currently enabled.
     */
    private static boolean enabled = false;

    /**
     * All three dispatch methods return at once while this is false, which is the initial value.
     */
    public static void setEnabled(boolean b)
    {
        enabled = b;
    }

    /**
     * The main table of all installed probes, keyed by probe ID.
     */
    private static HashIntMap<BytecodeHook> probeTable = new HashIntMap<>();

    /**
     * Counter for allocating unique probe IDs.
     */
    private static int nextProbeId = 1;

    // --- Native method declarations ---

    /**
     * Installs probes into the native agent, passing the reflected fields and the callback methods it reads.
     */
    private static native void a(boolean active, BytecodeHook[] probes, final Field ruleField1, final Field ruleField2, final Field ruleField3, final Field hookField1, final Field hookField2, final Field hookField3, final Field hookField4, final Field hookField5, final Field hookField6, final Class<ProbeRegistry> self, final Method getDefinedMethodsMethod, final Method interceptedClassMethod);
    private static native void a(Method addMethod, MethodSetPayload<Set<String>> definedMethodsPayload, ByteBuffer buf, int capacity, Method buildPayloadMethod);

    // --- Public API ---

    /**
     * Passes the given map of name sets to the native agent.
     *
     * @param callbacks the map to submit
     */
    public static void registerCallbacks(Map<String, Set<String>> callbacks)
    {
        try
        {
            MethodSetPayload<Set<String>> payload = new MethodSetPayload<>(callbacks);
            // The direct buffer is sized from the payload, and its capacity is passed as a
            // separate argument.
            ByteBuffer buf = ByteBuffer.allocateDirect(payload.byteSize());
            a(Set.class.getMethod("add", Object.class), payload, buf, buf.capacity(), MethodSetPayload.getBuildMethod());
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches an invoke event to the handler of the given probe.
     *
     * @param probeId  the probe ID
     * @param caller    the caller class
     * @param className the method owner's class name
     * @param methodName the method name
     * @param signature the method signature
     * @param owner     the invoked object
     * @param args      the argument values
     */
    public static void dispatchInvoke(int probeId, Class caller, String className, String methodName, String signature, Object owner, Object[] args)
    {
        if (!enabled)
            return;

        // An unknown ID or a hook without a handler drops the event silently. Hooks retired by
        // updateProbes stay in the table, so their handlers still receive events.
        BytecodeHook hook = probeTable.get(probeId);
        if (hook == null) return;
        ProbeHandler handler = hook.getHandler();
        if (handler == null) return;
        // Every Throwable from a handler, Errors included, goes to ProbeControl.reportError and
        // never propagates into the instrumented code.
        try
        {
            handler.beforeCall(owner, caller, className, methodName, signature, args);
        }
        catch (Throwable t)
        {
            ProbeControl.reportError(t);
        }
    }

    /**
     * Dispatches a return event to the handler of the given probe.
     *
     * @param probeId   the probe ID
     * @param returnValue the returned object
     * @param caller    the caller class
     * @param className the method owner's class name
     * @param methodName the method name
     * @param signature the method signature
     */
    public static void dispatchReturn(Object returnValue, int probeId, Class caller, String className, String methodName, String signature)
    {
        // The argument order differs from dispatchInvoke: the value comes first and the probe ID
        // second, here and in dispatchThrow.
        if (!enabled)
            return;

        BytecodeHook hook = probeTable.get(probeId);
        if (hook == null) return;
        ProbeHandler handler = hook.getHandler();
        if (handler == null) return;
        try
        {
            handler.onReturn(caller, className, methodName, signature, returnValue);
        }
        catch (Throwable t)
        {
            ProbeControl.reportError(t);
        }
    }

    /**
     * Dispatches a throw event to the handler of the given probe.
     *
     * @param probeId  the probe ID
     * @param throwable the thrown throwable
     * @param caller    the caller class
     * @param className the method owner's class name
     * @param methodName the method name
     * @param signature the method signature
     */
    public static void dispatchThrow(Throwable throwable, int probeId, Class caller, String className, String methodName, String signature)
    {
        if (!enabled)
            return;

        BytecodeHook hook = probeTable.get(probeId);
        if (hook == null) return;
        ProbeHandler handler = hook.getHandler();
        if (handler == null) return;
        try
        {
            handler.onThrow(caller, className, methodName, signature, throwable);
        }
        catch (Throwable t)
        {
            ProbeControl.reportError(t);
        }
    }

    /**
     * Returns all currently installed probes.
     *
     * @return the collection of hooks
     */
    public static Collection<BytecodeHook> getProbes()
    {
        // The result includes hooks retired by updateProbes, not only the installed ones.
        return probeTable.values();
    }

    /**
     * Snapshots the current probe map for use during probe updates.
     */
    private static Map<BytecodeHook, BytecodeHook> snapshotProbes()
    {
        // Each hook maps to itself, so an equal hook in a new set finds the old instance through
        // equals and hashCode and reuses its ID.
        Map<BytecodeHook, BytecodeHook> probeMap = new HashMap<>();
        for (BytecodeHook p : probeTable.values())
        {
            probeMap.put(p, p);
        }
        return probeMap;
    }

    /**
     * Replaces the current set of installed probes with the given probes.
     * Preserves IDs from the old probe map for probes that match; old probes
     * not in the new set stay in the table but are not installed.
     *
     * @param probes the new set of hooks to install
     */
    public static void updateProbes(Set<BytecodeHook> probes)
    {
        HashIntMap<BytecodeHook> newProbeTable = new HashIntMap<>();
        Map<BytecodeHook, BytecodeHook> probeMap = snapshotProbes();

        for (BytecodeHook p : probes)
        {
            BytecodeHook q = probeMap.get(p);
            if (q == null)
            {
                // IDs start at 1; the counter is never reset and IDs are never reused. Example: a
                // first update with three new hooks assigns 1, 2, 3; a second update that keeps
                // hook 2 and adds one new hook gives them 2 and 4.
                p.setId(nextProbeId++);
            }
            else
            {
                p.setId(q.getId());
            }
            newProbeTable.put(p.getId(), p);
        }

        // The array is built before retired hooks are copied in, so only the given set is
        // installed, while retired hooks stay reachable by ID for dispatch.
        BytecodeHook[] probeArray = toProbeArray(newProbeTable);

        for (BytecodeHook p : probeMap.keySet())
        {
            if (!probes.contains(p))
            {
                newProbeTable.put(p.getId(), p);
            }
        }

        // The table is swapped before installation, so isInterceptedClass resolves against the new
        // IDs from then on.
        probeTable = newProbeTable;
        installProbes(probeArray, false);
        // installProbes reads the rules through getDefinedMethods, so clearing them must come
        // after it; clearing first would make getDefinedMethods return null. Every hook in the
        // table loses its rules here, retired ones included.
        for (BytecodeHook p : probeTable.values())
        {
            p.setRules((Set)null);
        }
    }

    /**
     * Checks whether the handler of the given probe accepts the given class.
     *
     * @param probeId  the probe ID
     * @param callee   the class name
     * @return {@code true} if the class matches the probe
     */
    public static boolean isInterceptedClass(int probeId, String callee)
    {
        BytecodeHook hook = probeTable.get(probeId);
        if (hook != null && hook.getHandler() != null)
        {
            return hook.getHandler().accepts(callee);
        }
        return false;
    }

    /**
     * Returns the interception rules for the given hook as an array, or {@code null} if it has none.
     */
    public static InterceptionMethod[] getDefinedMethods(BytecodeHook hook)
    {
        Set<InterceptionMethod> s = hook.getRules();
        // Returns null for every hook once updateProbes has cleared the rules.
        if (s != null) return s.toArray(new InterceptionMethod[s.size()]);
        return null;
    }

    /**
     * Installs the given array of hooks into the native agent.
     */
    public static void installProbes(BytecodeHook[] probeArray, boolean active)
    {
        try
        {
            // The fields are looked up by their declared names in InterceptionMethod and
            // BytecodeHook, and the two methods by name and parameter types through getMethod.
            // Renaming any of them, or making the methods non-public, makes the lookup throw and
            // nothing is installed. The argument order must match the native declaration.
            a(active, probeArray, InterceptionMethod.class.getDeclaredField("methodName"), InterceptionMethod.class.getDeclaredField("methodSignature"), InterceptionMethod.class.getDeclaredField("className"), BytecodeHook.class.getDeclaredField("flags"), BytecodeHook.class.getDeclaredField("calleeClass"), BytecodeHook.class.getDeclaredField("handlerName"), BytecodeHook.class.getDeclaredField("arguments"), BytecodeHook.class.getDeclaredField("id"), BytecodeHook.class.getDeclaredField("filter"), ProbeRegistry.class, ProbeRegistry.class.getMethod("getDefinedMethods", BytecodeHook.class), ProbeRegistry.class.getMethod("isInterceptedClass", int.class, String.class));
        }
        catch (NoSuchFieldException e)
        {
            // On failure only a stack trace is printed; when called from updateProbes, the table
            // has already been replaced.
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Converts an id map of hooks to an array.
     */
    private static BytecodeHook[] toProbeArray(HashIntMap<BytecodeHook> probeTable)
    {
        // The array size comes from size(), so values() must yield exactly that many hooks.
        BytecodeHook[] probes = new BytecodeHook[probeTable.size()];
        int i = 0;
        for (BytecodeHook probe : probeTable.values())
        {
            probes[i++] = probe;
        }
        return probes;
    }

}
