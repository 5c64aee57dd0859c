/*
 * Value object naming a method to intercept by class, method name and signature, with the class
 * name held in slash-separated form. Equality and hash code cover all three fields and treat two
 * nulls as equal, so instances can serve as map keys or set members as long as they are not
 * changed while stored.
 */
package com.torrenex.agent.probe2;

public class InterceptionMethod {
    private String className;
    private String methodName;
    protected String methodSignature;

    public InterceptionMethod(String className, String methodName,
                              String methodSignature) {
        // Dots become slashes, e.g. "java.util.List" becomes "java/util/List"; a null class name,
        // as the two-argument constructor passes, stays null.
        if (className != null) {
            className = className.replace('.', '/');
        }
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
    }

    public InterceptionMethod(String methodName, String methodSignature) {
        this (null, methodName, methodSignature);
    }
    
    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    /**
     * Overwrites all three fields in place and returns this for chaining; unlike the constructor
     * it stores the class name as given, without converting dots. Because hashCode reads these
     * fields, do not call it on an instance stored in a hash-based collection.
     */
    public InterceptionMethod update(String className, String methodName, String methodSignature) {
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        return this;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InterceptionMethod)) return false;

        InterceptionMethod that = (InterceptionMethod) o;

        if (className != null ? !className.equals(that.className) : that.className != null)
            return false;
        if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null)
            return false;
        if (methodSignature != null ? !methodSignature.equals(that.methodSignature) : that.methodSignature != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier combination, with a null field contributing 0.
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (methodSignature != null ? methodSignature.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return ("InterceptionMethod{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodSignature='" + methodSignature + '\'' +
                '}');
    }
}
