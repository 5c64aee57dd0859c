/*
 * Runtime exception whose message gains context as it travels up: the suffix, the method name and
 * the class name are each set by a different catch block in the probe generator.
 */
package com.vallevik.blob;

public class ProbeException extends RuntimeException {
    private String className;
    private String methodName;
    private String suffix = "";

    public ProbeException(String message) {
        super(message);
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public String getMessage() {
        // Once either name is set, any unset name prints as null, and the empty default suffix
        // adds nothing.
        return className==null && methodName==null ? super.getMessage()
                : super.getMessage()+" for "+methodName+suffix+" in "+className;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
