package com.torrenex.agent.base.util.reflect;

import java.lang.reflect.Field;

/**
 * The result of a lookup of a field through {@link Reflect}: holds null if it was not found.
 */
public class FieldRef {
    public final Field value;

    public FieldRef(Field value) {
        this.value = value;
    }

    /**
     * The field's value in the target; null when it can't be read.
     */
    public Object get(Object target) {
        try {
            return value.get(target);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
