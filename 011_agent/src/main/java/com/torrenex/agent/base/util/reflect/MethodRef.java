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
}
