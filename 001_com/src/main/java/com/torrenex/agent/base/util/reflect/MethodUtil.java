package com.torrenex.agent.base.util.reflect;

import java.lang.reflect.Field;

/**
 * Reflective access to members of classes that are not public.
 */
public class MethodUtil {

    /**
     * The declared field of that name, made accessible.
     */
    public static FieldAccessor findField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return new FieldAccessor(field);
    }
}
