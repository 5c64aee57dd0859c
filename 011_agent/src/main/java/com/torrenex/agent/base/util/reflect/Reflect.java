package com.torrenex.agent.base.util.reflect;

import com.torrenex.agent.base.PlatformSupport;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.function.Supplier;

/**
 * Contains reflection utility functions that run through the platform helper.
 */
public class Reflect {
    /**
     * Sentinel that tells a missing field apart from a field whose value is null.
     */
    private static final Object NOT_FOUND = new Object();
    public static final Class[] NO_CLASSES = new Class[0];
    public static final Object[] NO_ARGS = new Object[0];

    /**
     * @param obj       an object whose class loader is used to load {@code className}.
     * @param className the binary name of the class
     * @return a reference to the class, holding null if it could not be loaded
     */
    public static ClassRef findClassFor(final Object obj, final String className) {
        // With a null object, or any Throwable while loading, the result holds null.
        return PlatformSupport.getPlatformHelper().doPrivileged(() -> loadClassFromObject(obj, className));
    }

    private static ClassRef loadClassFromObject(Object obj, String className) {
        Class c = null;
        try {
            if (obj != null) {
                // Passing true runs the loaded class's static initializer.
                c = Class.forName(className, true, obj.getClass().getClassLoader());
            }
        } catch (Throwable t) {
        }

        return new ClassRef(c);
    }

    /**
     * @param cls       a class whose class loader is used to load {@code className}.
     * @param className the binary name of the class
     * @return a reference to the class, holding null if it could not be loaded
     */
    public static ClassRef findClass(final Class cls, final String className) {
        return PlatformSupport.getPlatformHelper().doPrivileged(() -> loadClassFrom(cls, className));
    }

    private static ClassRef loadClassFrom(Class cls, String className) {
        Class c = null;
        try {
            if (cls != null) {
                c = Class.forName(className, true, cls.getClassLoader());
            }
        } catch (Throwable t) {
        }
        return new ClassRef(c);
    }

    /**
     * @param cls        the class
     * @param methodName the field name in the class
     * @return a reference to the field, holding null if it was not found
     */
    public static FieldRef findField(ClassRef cls, String methodName) {
        // A null ClassRef, or one holding null, gives an empty FieldRef without calling the
        // platform helper.
        if (cls == null || cls.value == null) {
            return new FieldRef(null);
        }
        return findField(cls.value, methodName);
    }

    /**
     * @param cls        the class
     * @param methodName the field name in the class
     * @return a reference to the field, holding null if it was not found
     */
    public static FieldRef findField(final Class cls, final String methodName) {
        FieldRef f = PlatformSupport.getPlatformHelper().doPrivileged(() -> findFieldInHierarchy(cls, methodName));
        return new FieldRef(f.value);
    }

    /**
     * Walks up the superclasses only; interfaces are not searched. A null class skips the loop and
     * yields an empty reference.
     */
    private static FieldRef findFieldInHierarchy(Class cls, String methodName) {
        Field[] fields = new Field[1];
        Class currentClass = cls;
        // fields[0] being set ends the loop. findDeclaredField returning null also ends it.
        while (fields[0] == null && currentClass != null) {
            try {
                currentClass = findDeclaredField(currentClass, fields, methodName);
            } catch (NoSuchFieldException ex) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return new FieldRef(fields[0]);
    }

    /**
     * Parameter types must match exactly at each level. The declaration nearest to cls wins.
     */
    private static MethodRef findMethodInHierarchy(Class cls, String methodName, Class... parameterTypes) {
        Method[] methods = new Method[1];
        Class currentClass = cls;
        while (methods[0] == null && currentClass != null) {
            try {
                currentClass = findDeclaredMethod(currentClass, methods, methodName, parameterTypes);
            } catch (NoSuchMethodException ex) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return new MethodRef(methods[0]);
    }

    /**
     * Returns the class to keep searching from. On success it returns the same class, and the set
     * field ends the caller's loop. On SecurityException it returns null with the slot cleared, so
     * superclasses are not tried.
     */
    private static Class findDeclaredField(Class currentClass, Field[] fields, String methodName) throws NoSuchFieldException {
        fields[0] = currentClass.getDeclaredField(methodName);
        try {
            setAccessible(fields[0], true);
        } catch (SecurityException ex) {
            currentClass = null; // terminates find in hierarchy
            fields[0] = null;
        }
        return currentClass;
    }

    private static Class findDeclaredMethod(Class<?> currentClass, Method[] cachedMethods, String methodName, Class... parameterTypes) throws NoSuchMethodException {
        cachedMethods[0] = currentClass.getDeclaredMethod(methodName, parameterTypes);
        try {
            setAccessible(cachedMethods[0], true);
        } catch (SecurityException ex) {
            currentClass = null; // terminates find in hierarchy
            cachedMethods[0] = null;
        }
        return currentClass;
    }

    /**
     * @param cls the class
     * @param name the method name in the class
     * @return a reference to the method, holding null if it was not found
     */
    public static MethodRef findMethod(ClassRef cls, String name, Class... parameterTypes) {
        if (cls == null || cls.value == null) {
            return new MethodRef(null);
        }
        return findMethod(cls.value, name, parameterTypes);
    }

    /**
     * @param cls the class
     * @param name the public method name in the class
     * @return a reference to the method, holding null if it was not found
     */
    public static MethodRef findMethod(final Class cls, final String name, Class... parameterTypes) {
        // findMethodHierarchy has no such check. There a null class simply skips the loop and also
        // yields an empty reference.
        if (cls == null) {
            return new MethodRef(null);
        }
        MethodRef result = PlatformSupport.getPlatformHelper().doPrivileged(() -> findPublicMethod(cls, name, parameterTypes));
        return new MethodRef(result.value);
    }

    public static MethodRef findMethodHierarchy(final Class cls, final String name, Class... parameterTypes) {
        MethodRef result = PlatformSupport.getPlatformHelper().doPrivileged(() -> findMethodInHierarchy(cls, name, parameterTypes));
        return new MethodRef(result.value);
    }

    /**
     * getMethod sees only public methods, including inherited ones. Only NoSuchMethodException is
     * turned into an empty reference; other exceptions propagate.
     */
    private static MethodRef findPublicMethod(Class<?> cls, String name, Class... parameterTypes) {
        try {
            Method m1;
            m1 = cls.getMethod(name, parameterTypes);
            m1 = makeAccessible(m1);
            return new MethodRef(m1);
        } catch (NoSuchMethodException e1) {
            // Just ignore it
        }
        return new MethodRef(null);
    }

    /**
     * Find a type by its fully qualified name, searching the class, its interfaces recursively and its superclasses.
     * No exceptions are thrown.
     *
     * @param cls  the class to search types for.
     * @param name the fully qualified name of the type to find.
     * @return the type found or null
     */
    public static Class findTypeByName(Class<?> cls, String name) {
        // Depth first: all interfaces, recursively, are searched before the superclass. The first
        // match in that order is returned.
        if (cls == null) return null;
        if (cls.getName().equals(name)) return cls;
        Class[] interfaces = cls.getInterfaces();
        for (Class currentInterface : interfaces) {
            Class result = findTypeByName(currentInterface, name);
            if (result != null) return result;
        }
        return findTypeByName(cls.getSuperclass(), name);
    }

    /**
     * Makes a method or field accessible through the platform helper.
     */
    public static <T extends AccessibleObject & Member> T makeAccessible(T reflectionObject) {
        Supplier<Object> action = () -> {
            setAccessible(reflectionObject, true);
            return null;
        };
        // The supplier's result is discarded. The same object is returned so the call can be
        // chained.
        PlatformSupport.getPlatformHelper().doPrivileged(action);
        return reflectionObject;
    }

    public static void setAccessible(AccessibleObject object, boolean flag) {
        PlatformSupport.getPlatformHelper().makeAccessible(object, flag);
    }

    /**
     * @param obj       the object with field
     * @param clazz     class where we start looking for the field
     * @param stopClass name of the superclass that declares the field, or null to use {@code clazz}.
     * @param fieldName name of the field.
     * @return the value of the field
     * @throws NoSuchFieldException if the field could not be found
     */
    public static Object getFieldValue(Object obj, Class clazz, String stopClass, String fieldName) throws NoSuchFieldException {
        Object value = getFieldValueOr(obj, clazz, stopClass, fieldName, NOT_FOUND);
        if (value == NOT_FOUND) {
            throw new NoSuchFieldException();
        }
        return value;
    }

    /**
     * @param obj          the object with field
     * @param clazz        class where we start looking for the field
     * @param stopClass    name of the superclass that declares the field, or null to use {@code clazz}.
     * @param fieldName    name of the field.
     * @param defaultValue value to return if case we could not get the field's value.
     * @return the value of the field
     */
    public static Object getFieldValueOr(Object obj, Class clazz, String stopClass, String fieldName, Object defaultValue) {
        // Climbs until a class named stopClass is reached. If no superclass has that name, clazz
        // ends as null and the default is returned.
        while (stopClass != null && clazz != null && !clazz.getName().equals(stopClass)) {
            clazz = clazz.getSuperclass();
        }
        if (clazz == null) return defaultValue;
        try {
            // Only fields declared directly on this class are found, not inherited ones.
            Field f = clazz.getDeclaredField(fieldName);
            Reflect.setAccessible(f, true);
            return f.get(obj);
        } catch (SecurityException ex2) {
            // Retry the whole lookup through the platform helper
            Class currentClass = clazz;
            try {
                return PlatformSupport.getPlatformHelper().doPrivileged(() -> {
                    try {
                        Field f = currentClass.getDeclaredField(fieldName);
                        Reflect.setAccessible(f, true);
                        return f.get(obj);
                    } catch (IllegalAccessException | NoSuchFieldException ex3) {
                        // The lambda cannot throw checked exceptions. The wrapper is caught below
                        // and turned into the default value.
                        throw new RuntimeException(ex3);
                    }
                });
            } catch (Throwable t) {
                return defaultValue;
            }
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public static ConstructorRef findConstructor(final Class<?> cls, final Class... parameterTypes) {
        return PlatformSupport.getPlatformHelper().doPrivileged(() -> {
            try {
                // Only public constructors are found. A missing one gives a reference holding
                // null.
                return new ConstructorRef(makeAccessible(cls.getConstructor(parameterTypes)));
            } catch (NoSuchMethodException e1) {
                // Just ignore it
            }
            return new ConstructorRef(null);
        });
    }
}
