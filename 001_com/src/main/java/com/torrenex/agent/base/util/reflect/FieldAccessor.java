package com.torrenex.agent.base.util.reflect;

import java.lang.reflect.Field;

/**
 * Reads a field that was made accessible.
 */
public class FieldAccessor {

    private final Field field;

    public FieldAccessor(Field field) {
        this.field = field;
    }

    /**
     * Null when the field cannot be read.
     */
    public Object get(Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
