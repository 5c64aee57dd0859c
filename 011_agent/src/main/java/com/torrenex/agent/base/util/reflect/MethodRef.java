package com.torrenex.agent.base.util.reflect;

import java.lang.reflect.Method;

/**
 * The result of a lookup of a method through {@link Reflect}: holds null if it was not found.
 */
public class MethodRef {
    public final Method value;

    public MethodRef(Method value) {
        this.value = value;
    }

    /**
     * The method's result for the target and arguments; null when it can't be called or throws.
     */
    public Object invoke(Object target, Object... args) {
        try {
            return value.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }
}
