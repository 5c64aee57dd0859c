/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.runtime.launcher;

public class Launcher {
    static boolean service;

    /**
     * Whether the program was started by a service launcher.
     */
    public static boolean isService() {
        return service;
    }
}
