/*
 * Passes bytecode interception definitions to native code together with reflective handles for
 * their fields, so the native side can read each definition's data and call back for its scope
 * priority. registerInterceptions resolves the fields of InterceptionDefinition and
 * DefinitionDependency by name, then hands them to the native call with this class and its method
 * a. The static block binds the native methods when the class initializes, before any of its
 * static methods run.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class takes bytecode interception definitions and passes them to native code.
 */
public class InterceptionRegistry {

    private static native void registerInterceptions0(
        InterceptionDefinition[] defs,
        Field dependsOnSourceIndex, Field dependsOnSourceDescriptor, Field dependsOnSourceMethodName,
        Field enterAdaptParameters, Field targetClassNames, Field exitPushParameters,
        Field filterProbeIndex,
        Field targetMethodDescriptor, Field targetMethodName, Field targetTypeIndex,
        Field targetAgentDefinitionIndex, Field targetScriptMethodId,
        Field enterCallCode, Field exitCallCode, Class<InterceptionRegistry> interceptionRegistryClass, Method getPriorityMethod
    );

    public static native void setCustomProbeLoader(ClassLoader classLoader);

    /**
     * Returns the priority of the definition's scope, or 0 if it has none. Looked up by name as "a".
     */
    @SuppressWarnings("unused")
    public static int a(InterceptionDefinition probe) {
        // A definition without a scope gets priority 0.
        InstrumentedLibrary scope = probe.getScope();
        if (scope != null) {
            return scope.getPriority();
        }
        return 0;
    }

    public static void registerInterceptions(InterceptionDefinition[] probes) {
        try {
            // The callback is found by its name "a", so renaming it lands in the
            // NoSuchMethodException branch. It must also stay public, because getMethod only
            // returns public methods.
            Method getPriorityMethod = InterceptionRegistry.class.getMethod("a", InterceptionDefinition.class);
            // The Field arguments follow the native signature's fixed order. They are all resolved
            // before the call, so one renamed field throws NoSuchFieldException and no definition
            // is registered.
            registerInterceptions0(
                    probes,
                    DefinitionDependency.class.getDeclaredField("className"),
                    DefinitionDependency.class.getDeclaredField("signature"),
                    DefinitionDependency.class.getDeclaredField("methodName"),
                    InterceptionDefinition.class.getDeclaredField("enterParameterIndices"),
                    InterceptionDefinition.class.getDeclaredField("targetNames"),
                    InterceptionDefinition.class.getDeclaredField("exitParameterIndices"),
                    InterceptionDefinition.class.getDeclaredField("filterIndex"),
                    InterceptionDefinition.class.getDeclaredField("targetDescriptor"),
                    InterceptionDefinition.class.getDeclaredField("targetMethodName"),
                    InterceptionDefinition.class.getDeclaredField("flags"),
                    InterceptionDefinition.class.getDeclaredField("interceptorId"),
                    InterceptionDefinition.class.getDeclaredField("methodId"),
                    InterceptionDefinition.class.getDeclaredField("enterHooks"),
                    InterceptionDefinition.class.getDeclaredField("exitHooks"),
                    InterceptionRegistry.class,
                    getPriorityMethod
            );
        } catch (NoSuchFieldException e) {
            // Lookup failures are printed and swallowed, so registerInterceptions returns normally
            // either way.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    static {
        try {
            // A registration failure is printed and class initialization still completes.
            NativeAgentMethods.register(InterceptionRegistry.class, 19);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
