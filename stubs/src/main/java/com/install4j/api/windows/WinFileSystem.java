/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.windows;

import java.io.File;

/**
 * Windows special folders, read from the environment variables that Windows sets for them; null elsewhere.
 */
public class WinFileSystem {

    public static File getProgramDataDirectory() {
        return fromEnvironment("ProgramData");
    }

    public static File getProgramFilesDirectory() {
        return fromEnvironment("ProgramFiles");
    }

    public static File getWindowsDirectory() {
        return fromEnvironment("SystemRoot");
    }

    private static File fromEnvironment(String name) {
        String path = System.getenv(name);
        return path == null ? null : new File(path);
    }
}
