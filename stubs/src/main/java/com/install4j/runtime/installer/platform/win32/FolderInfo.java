/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.runtime.installer.platform.win32;

import com.install4j.api.windows.WinFileSystem;

import java.io.File;

/**
 * Windows folder and drive information. The host's native helper is not here: the stand-in tells existing drive
 * roots (reported as fixed drives) from missing ones only.
 */
public class FolderInfo {
    private static final int DRIVE_NO_ROOT_DIR = 1;
    private static final int DRIVE_FIXED = 3;

    public static int getDriveType(String rootPath) {
        return new File(rootPath).isDirectory() ? DRIVE_FIXED : DRIVE_NO_ROOT_DIR;
    }

    public static File getWindowsDirectory() {
        return WinFileSystem.getWindowsDirectory();
    }
}
