package com.torrenex.agent.base;

import java.io.File;
import java.util.Locale;

/**
 * The operating system of this VM as the attach providers and the dump code tell them apart, from os.name.
 */
public class Platform {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

	public static boolean isWindows() {
		return NativeLibraries.isWindows();
	}

	public static boolean isUnix() {
		return !isWindows();
	}

	public static boolean isLinux() {
		return NativeLibraries.isLinux();
	}

	public static boolean isMacOs() {
		return NativeLibraries.isMac();
	}

	public static boolean isBsd() {
		return OS_NAME.contains("bsd");
	}

	public static boolean isAix() {
		return OS_NAME.startsWith("aix");
	}

	public static boolean isSolaris() {
		return OS_NAME.startsWith("sunos") || OS_NAME.startsWith("solaris");
	}

	public static boolean isRoot() {
		return "root".equals(System.getProperty("user.name"));
	}

	/**
	 * A sandboxed macOS application may neither reach other users' files nor change their owners.
	 */
	public static boolean isSandboxed() {
		return System.getenv("APP_SANDBOX_CONTAINER_ID") != null;
	}

	public static File getTempDir() {
		return NativeLibraries.getTempDir();
	}

	/**
	 * Windows has no shared temp directory with POSIX modes that a dump could pass through.
	 */
	public static boolean isTempDumpExcluded() {
		return isWindows();
	}

	/**
	 * The owner of a process is read from /proc/&lt;pid&gt;/status, which macOS and the BSDs don't have.
	 */
	public static boolean isOwnerCheckExcluded() {
		return isMacOs() || isBsd();
	}
}
