package com.torrenex.agent.base.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A copy of an annotation of the probe API that a custom probe declares with its own class loader:
 * the attributes are read by name.
 */
public abstract class AbstractAnnotation implements Annotation {

    /**
     * Set when an attribute had a value this agent does not know.
     */
    protected boolean invalidValue;

    public boolean isInvalidValue() {
        return invalidValue;
    }

    protected static Object readAttribute(String name, Annotation annotation) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = annotation.annotationType().getMethod(name);
        method.setAccessible(true);
        return method.invoke(annotation);
    }
}
