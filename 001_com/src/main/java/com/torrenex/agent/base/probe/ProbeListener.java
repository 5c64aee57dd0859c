package com.torrenex.agent.base.probe;

/**
 * Callback interface for instrumented methods.
 *
 */
public interface ProbeListener {

    /**
     * Method callback for entering an instrumented method.
     * 
     * @param that The instance the method was called on.
     * @param target Target class of the call.
     * @param targetClass Name of the target class.
     * @param methodName Name of the instrumented method.
     * @param signature Method signature.
     * @param args Array of method arguments.
     * @throws Throwable Throwables thrown by the callback.
     */
    public void onEnter(Object that, Class target, String targetClass, String methodName, String signature,
                        Object[] args) throws Throwable;

    /**
     * Method callback for exiting an instrumented method.
     * 
     * @param target Target class of the call.
     * @param targetClass Name of the target class.
     * @param methodName Name of the instrumented method.
     * @param signature Method signature.
     * @param value The return value of the method.
     * @throws Throwable Throwables thrown by the callback.
     */
    public void onExit(Class target, String targetClass, String methodName, String signature, Object value)
            throws Throwable;

    /**
     * Method callback for exiting an instrumented method because of an error.
     * 
     * @param target Target class of the call.
     * @param targetClass Name of the target class.
     * @param methodName Name of the instrumented method.
     * @param signature Method signature.
     * @param exception Throwable that caused the error.
     * @throws Throwable Throwables thrown by the callback.
     */
    public void onExceptionExit(Class target, String targetClass, String methodName, String signature,
                                Throwable exception) throws Throwable;

    /**
     * Checks if a listener can be bound.
     * @param targetClass class name to check against
     * @return whether the listener can be bound for the class
     */
    public boolean accepts(String targetClass);

    /**
     * Checks if a probe is disabled.
     * @return true if it is disabled
     */
    public boolean isDisabled();
}
