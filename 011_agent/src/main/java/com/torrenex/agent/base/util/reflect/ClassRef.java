package com.torrenex.agent.base.util.reflect;

/**
 * The result of a lookup of a class through {@link Reflect}: holds null if it was not found.
 */
public class ClassRef {
    public final Class value;

    public ClassRef(Class value) {
        this.value = value;
    }
}
