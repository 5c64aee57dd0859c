/*
 * Makes reflective members usable by first asking Modules.addOpens for the package of the
 * declaring class, then calling setAccessible. markIgnored passes its file argument to addOpens as
 * the package name.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.Modules;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;

public class ReflectionAccessor extends RuntimeSupport {

    /**
     * Takes everything before the last dot of the binary name, so java.util.HashMap and
     * java.util.Map$Entry both give java.util. A class in the unnamed package has no dot and
     * yields null, and then nothing is opened.
     */
    private static String packageOf(Class<?> clazz) {
        String className = clazz.getName();
        int lastDotIndex = className.lastIndexOf('.');

        if (lastDotIndex != -1) {
            return className.substring(0, lastDotIndex);
        } else {
            return null;
        }
    }

    protected static void openAndSetAccessible(AccessibleObject accessibleObject, boolean flag) {
        if (accessibleObject instanceof Member) {
            Class c = ((Member) accessibleObject).getDeclaringClass();
            String packageName = packageOf(c);
            if (packageName != null) {
                Modules.addOpens(c, packageName);
            }
        }

        accessibleObject.setAccessible(flag);
    }

    /**
     * allowConversion is passed straight through as the setAccessible flag.
     */
    @Override
    public void makeAccessible(AccessibleObject object, boolean allowConversion) {
        openAndSetAccessible(object, allowConversion);
    }

    @Override
    public void markIgnored(Class clazz, String file) {
        // Open the specified package
        Modules.addOpens(clazz, file);
    }
}
