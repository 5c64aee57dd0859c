/*
 * Adapts a probe2 target to the ProbeCallback contract and names the generated callee class it is
 * wired to. linkCallees loads each probe's callee class from a name prefix and stores the target
 * in that class's public static "probe" field. onCall routes an intercepted entry by reflection to
 * a matching "on…" method of the target, caching the lookup per name and argument count. Exit
 * callbacks do nothing here.
 */
package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractProbe implements ProbeCallback {
    private static final String CALLEE_SUFFIX = "Callee";
    protected final AbstractProbe2 target;
    /**
     * Maps "name/argument count" to the resolved handler, and holds null when no handler exists so
     * a failed scan is not repeated; it is synchronized because onCall can run on many threads,
     * and two threads racing on one key only store the same result twice.
     */
    private final Map<String, Method> handlers = Collections.synchronizedMap(new HashMap<String, Method>());
    private static boolean enabled;

    public static void linkCallees(List<AbstractProbe> probes, String prefix) {
        for (AbstractProbe probe : probes) {
            if (!(probe.getTarget() instanceof com.torrenex.agent.base.probe2.AbstractProbe)) {
                continue;
            }
            try {
                // For prefix "p." and index 3 this yields "p.P3Callee", and for index -2 it yields
                // "p.PM2Callee", unless a subclass overrides the name.
                String targetClass = probe.getTargetClassName(prefix);
                Class<?> calleeClass = Class.forName(targetClass);
                Field probeField = calleeClass.getField("probe");
                // Passing null as the instance works only for a static field; a missing class, a
                // missing or non-public field, a non-static field or a wrong type lands in the
                // catch below and leaves that probe unlinked without notice.
                probeField.set(null, probe.getTarget());
            }
            catch (Throwable t) {
                // ignored
            }
        }
    }

    public abstract int getIndex();

    protected AbstractProbe(AbstractProbe2 target) {
        super();
        this.target = target;
    }
    public InterceptionDefinition[] getInterceptionMethods() {
        if (target instanceof com.torrenex.agent.base.probe2.AbstractProbe) {
            return ((com.torrenex.agent.base.probe2.AbstractProbe)target).getInterceptionMethods();
        }
        return null;
    }
    public AbstractProbe2 getTarget() {
        return target;
    }
    public String getTargetClassName(String prefix) {
        return prefix + getProbeSuffix() + CALLEE_SUFFIX;
    }
    protected String getProbeSuffix() {
        return "P" + formatIndex(getIndex());
    }
    protected final String formatIndex(int i) {
        // Negative indexes become "M" plus the magnitude, e.g. -5 gives "M5" while 12 gives "12".
        return i < 0 ? "M" + -i : String.valueOf(i);
    }
    public static boolean isEnabled() {
        return enabled;
    }
    public static void setEnabled(boolean value) {
        AbstractProbe.enabled = value;
    }
    @Override
    public void onThrow(Class clazz, String pkg, String methodName, String methodDesc, Throwable th) throws Throwable {
    }
    @Override
    public void onReturn(Class clazz, String pkg, String methodName, String methodDesc, Object object) throws Throwable {
    }
    /**
     * The call that injected code makes on entering an intercepted method reaches the target's
     * handler named "on" and the interception's target method name (pkg here), e.g. onJavaLog for
     * "javaLog", with the arguments the interception captured. Without such a handler nothing
     * happens.
     */
    @Override
    public void onCall(Object reserved, Class clazz, String pkg, String methodName, String methodDesc, Object[] objects) throws Throwable {
        // A null argument array counts as empty, so only a zero-parameter handler can match.
        Object[] args = objects == null ? new Object[0] : objects;
        Method handler = findHandler(pkg, args.length);
        if (handler != null) {
            try {
                handler.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private Method findHandler(String targetMethodName, int argumentCount) {
        if (target == null || targetMethodName == null || targetMethodName.isEmpty()) {
            return null;
        }
        // E.g. "javaLog" with 2 arguments gives key "javaLog/2" and handler name "onJavaLog";
        // other argument counts are cached under their own keys.
        String key = targetMethodName + "/" + argumentCount;
        Method handler = handlers.get(key);
        if (handler == null && !handlers.containsKey(key)) {
            String name = "on" + Character.toUpperCase(targetMethodName.charAt(0)) + targetMethodName.substring(1);
            // getMethods sees only public methods, inherited ones included; the first match by
            // name and count wins, and parameter types are not checked.
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == argumentCount) {
                    handler = method;
                    break;
                }
            }
            handlers.put(key, handler);
        }
        return handler;
    }

}
