package com.torrenex.agent.probes;

/**
 * An EJB invocation method that the agent intercepts to track remote EJB calls.
 */
public class TorrenexEjbInvocationDefinition {

    private final String className;
    private final String methodName;
    private final String descriptor;

    public TorrenexEjbInvocationDefinition(String className, String methodName, String descriptor) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
