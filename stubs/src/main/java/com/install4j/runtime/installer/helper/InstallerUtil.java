/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.runtime.installer.helper;

import java.io.File;
import java.nio.file.Files;

public class InstallerUtil {

    /**
     * Whether files can be created in the directory: the directory, or its nearest existing ancestor when it
     * does not exist yet (the installer creates the rest), must be a writable directory.
     */
    public static boolean checkWriteable(File directory) {
        File existing = directory.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing != null && existing.isDirectory() && Files.isWritable(existing.toPath());
    }
}
