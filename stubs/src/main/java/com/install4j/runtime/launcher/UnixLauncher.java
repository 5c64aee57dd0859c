/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.runtime.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Starts a launcher's program in this VM. The runtime's launcher options (the properties) and its own
 * classes are not part of the stand-in.
 */
public class UnixLauncher {

    /**
     * Runs the main method of the named class with the arguments. A null mode is a service launcher.
     */
    public static void start(String className, String mode, String hash, Properties properties, String[] args) {
        Launcher.service = mode == null;
        Method main;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = UnixLauncher.class.getClassLoader();
            }
            main = Class.forName(className, true, loader).getMethod("main", String[].class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError("cannot launch " + className).initCause(e);
        }
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
