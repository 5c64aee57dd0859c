package com.torrenex.agent.base.util.reflect;

import java.lang.reflect.Field;

/**
 * Reads a field that was made accessible; null when the field cannot be read.
 */
public class FieldAccessor extends FieldRef {

    public FieldAccessor(Field field) {
        super(field);
    }
}
