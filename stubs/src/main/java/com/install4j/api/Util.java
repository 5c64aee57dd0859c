/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api;

import com.sun.security.auth.module.UnixSystem;

import java.awt.Desktop;
import java.net.URL;

/**
 * Platform questions answered from the system properties of this VM, and the installer log.
 */
public class Util {
    private static final String OS_NAME = System.getProperty("os.name", "");

    public static boolean isWindows() {
        return OS_NAME.startsWith("Windows");
    }

    public static boolean isMacOS() {
        return OS_NAME.startsWith("Mac OS");
    }

    /**
     * Whether this runs as a macOS installer application; the stand-in never does.
     */
    public static boolean isMacosInstaller() {
        return false;
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("Linux");
    }

    public static boolean isSolaris() {
        return OS_NAME.startsWith("SunOS") || OS_NAME.startsWith("Solaris");
    }

    public static boolean isHpux() {
        return OS_NAME.equals("HP-UX");
    }

    public static boolean isAix() {
        return OS_NAME.equals("AIX");
    }

    /**
     * On Unix, whether the process runs as root. Windows would need the runtime's native helper, so there the
     * stand-in answers false.
     */
    public static boolean hasFullAdminRights() {
        return !isWindows() && new UnixSystem().getUid() == 0;
    }

    public static void showUrl(URL url) {
        try {
            if (!Desktop.isDesktopSupported()) {
                logInfo(null, "no desktop to show " + url);
            } else if (url.getProtocol().equals("mailto")) {
                Desktop.getDesktop().mail(url.toURI());
            } else {
                Desktop.getDesktop().browse(url.toURI());
            }
        } catch (Exception e) {
            logError(null, "cannot show " + url + ": " + e);
        }
    }

    public static void logInfo(Object source, String message) {
        log("INFO", source, message);
    }

    public static void logError(Object source, String message) {
        log("ERROR", source, message);
    }

    private static void log(String level, Object source, String message) {
        System.err.println("[" + level + "] " + (source == null ? "" : source.getClass().getName() + ": ") + message);
    }
}
