/*
 * Decides where dump files for a target process are created, for the case where the agent may run
 * as root and the target under another user. resolveDumpDirWith makes the central choice. It
 * returns null when no temp directory should be used, or a /var/tmp or /tmp directory whose mode
 * bits let the target's user, group or others enter and write it. Paths can be seen through the
 * target's /proc/<pid>/root. The create methods turn that choice into a file, falling through a
 * chain of temp locations when creation fails. createDump then passes the target's uid and gid to
 * setPermissions.
 */
package com.torrenex.agent.dump;

import com.torrenex.agent.base.Platform;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.dump.posix.FileInfo;
import com.torrenex.agent.dump.posix.FileOwnership;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DumpFiles {

	public static final String JFR_SUFFIX = ".jfr";

	/**
	 * The default reads the ids of the live process; createDumpFileForProcess swaps in a provider
	 * that returns ids already read.
	 */
	private static final AccessIdProvider accessProvider = new AccessIdProvider() {
		@Override
		@NotNull
		public FileOwnership.OwnerInfo getAccessIds(int pid) throws IOException {
			return FileOwnership.readAccessIds(pid);
		}
	};

	public static File resolveDumpDir(@Nullable String requestedPath, int pid, boolean namespaceRoot) {
		return resolveDumpDirWith(requestedPath, pid, namespaceRoot, accessProvider);
	}

	/**
	 * Null means no directory, in any of these cases: off Unix, on Windows, in a sandbox, when the
	 * system property below is true, when the target's effective uid is 0, or when the target
	 * could create requestedPath itself outside a namespace root. A non-root agent, or an
	 * IOException while reading ids, gets fallbackDumpDir, which ignores the target's ids.
	 */
	private static File resolveDumpDirWith(@Nullable String requestedPath, int pid, boolean namespaceRoot,
			AccessIdProvider accessProvider) {
		if (!Platform.isUnix() || Platform.isWindows() || Platform.isSandboxed()
				|| Boolean.getBoolean("jprofiler.noHprofTempDir")) {
			return null;
		}
		if (!Platform.isRoot()) {
			return fallbackDumpDir(pid, namespaceRoot);
		}
		try {
			FileOwnership.OwnerInfo ids = accessProvider.getAccessIds(pid);
			if (ids.effectiveUid == 0
					|| requestedPath != null && !namespaceRoot && isPathWritable(requestedPath, ids)) {
				return null;
			}
			// /tmp is taken unchecked whenever /var/tmp fails the target-specific test.
			File varTmp = rootedFile("/var/tmp", pid, namespaceRoot);
			if (!isDirectoryUsable(varTmp, ids)) {
				varTmp = rootedFile("/tmp", pid, namespaceRoot);
			}
			return varTmp;
		} catch (IOException e) {
			return fallbackDumpDir(pid, namespaceRoot);
		}
	}

	@NotNull
	private static File fallbackDumpDir(int pid, boolean namespaceRoot) {
		File tmp = rootedFile("/var/tmp", pid, namespaceRoot);
		try {
			if (!tmp.isDirectory() || (FileInfo.getAccessMask(tmp) & 7) != 7 || isReadOnlyDir(tmp)) {
				tmp = rootedFile("/tmp", pid, namespaceRoot);
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			tmp = rootedFile("/tmp", pid, namespaceRoot);
		}
		return tmp;
	}

	/**
	 * The path counts only if it does not exist yet and its parent is a directory passing
	 * checkDirAccess with allowWrite. Every ancestor above that parent must also pass with both
	 * flags clear. A path with no parent fails.
	 */
	private static boolean isPathWritable(String requestedPath, FileOwnership.OwnerInfo ids) {
		File requested = new File(requestedPath);
		if (requested.exists()) {
			return false;
		}
		File parent = requested.getParentFile();
		if (parent == null || !parent.isDirectory()) {
			return false;
		}
		if (!checkDirAccess(parent, ids, true, false)) {
			return false;
		}
		for (File each = parent.getParentFile(); each != null; each = each.getParentFile()) {
			if (!checkDirAccess(each, ids, false, false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The directory itself must pass checkDirAccess with both flags set (mode 7), while each
	 * ancestor needs only mode 1.
	 */
	private static boolean isDirectoryUsable(File dir, FileOwnership.OwnerInfo ids) {
		if (!dir.isDirectory() || isReadOnlyDir(dir)) {
			return false;
		}
		if (!checkDirAccess(dir, ids, true, true)) {
			return false;
		}
		File each = dir.getParentFile();
		while (each != null) {
			if (!checkDirAccess(each, ids, false, false)) {
				return false;
			}
			each = each.getParentFile();
		}
		return true;
	}

	/**
	 * Under /proc on Linux, the answer comes from creating and deleting a probe file. Elsewhere,
	 * FileStore.isReadOnly is called reflectively. On Java 6 or earlier, or on any Throwable, the
	 * directory counts as writable.
	 */
	private static boolean isReadOnlyDir(File dir) {
		if (Platform.isLinux() && dir.isDirectory() && dir.getAbsolutePath().startsWith("/proc")) {
			try {
				File probe = File.createTempFile("jptest", ".tmp", dir);
				probe.delete();
				return false;
			} catch (IOException ioe) {
				return true;
			}
		}
		try {
			if (JavaVersion.majorVersion <= 6) {
				return false;
			}
			Class<?> filesCls = Class.forName("java.nio.file.Files");
			Class<?> pathCls = Class.forName("java.nio.file.Path");
			Object path = File.class.getMethod("toPath").invoke(dir);
			Object fileStore = filesCls.getMethod("getFileStore", pathCls).invoke(null, path);
			Class<?> fileStoreCls = Class.forName("java.nio.file.FileStore");
			return (Boolean) fileStoreCls.getMethod("isReadOnly").invoke(fileStore);
		} catch (Throwable er) {
			return false;
		}
	}

	private static boolean checkDirAccess(File dir, FileOwnership.OwnerInfo ids, boolean allowWrite, boolean sticky) {
		try {
			// For example, with both flags set the mode is 7. The directory passes if its low bits
			// contain 7, or bits 56 are set and the target is in the directory's group, or bits
			// 448 are set and the target's effective uid owns it. Any IOException counts as no
			// access.
			int mode = 1 + (allowWrite ? 2 : 0) + (sticky ? 4 : 0);
			int allsAccess = FileInfo.getMode(dir);
			if (hasBits(mode, allsAccess)) {
				return true;
			}
			// the same bits shifted into the group and then the owner part of the mode
			int groupAccess = mode << 3;
			return hasBits(groupAccess, allsAccess) && ids.groupIds.contains(FileInfo.getGroupId(dir))
					|| hasBits(groupAccess << 3, allsAccess) && ids.effectiveUid == FileInfo.getOwnerId(dir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean hasBits(int mask, int flags) {
		return (flags & mask) == mask;
	}

	private static File createDumpFileForProcess(final String requestedPath, final FileOwnership.OwnerInfo ids, int pid,
			boolean namespaceRoot, String suffix) throws IOException {
		// Null ids make this provider throw, which resolveDumpDirWith turns into fallbackDumpDir.
		// With no directory, requestedPath is returned as given. A failed temp-file creation drops
		// to createFallbackDumpFile.
		File dir = resolveDumpDirWith(requestedPath, pid, namespaceRoot, new AccessIdProvider() {
			@Override
			@NotNull
			public FileOwnership.OwnerInfo getAccessIds(int pid) throws IOException {
				if (ids == null) {
					throw new IOException("process access ids not available");
				}
				return ids;
			}
		});
		if (dir != null) {
			try {
				return File.createTempFile("jpdump", suffix, dir);
			} catch (IOException ignored) {
			}
		} else if (requestedPath != null) {
			return new File(requestedPath);
		}
		return createFallbackDumpFile(pid, namespaceRoot, suffix);
	}

	public static File createDumpFile(int pid, boolean namespaceRoot, String suffix) throws IOException {
		File dir = resolveDumpDir(null, pid, namespaceRoot);
		if (dir != null) {
			try {
				return File.createTempFile("jpdump", suffix, dir);
			} catch (IOException ignored) {
			}
		}
		return createFallbackDumpFile(pid, namespaceRoot, suffix);
	}

	@NotNull
	public static File createFallbackDumpFile(int pid, boolean namespaceRoot, String suffix) throws IOException {
		try {
			return File.createTempFile("jpdump", suffix, rootedFile("/var/tmp", pid, namespaceRoot));
		} catch (IOException ignored) {
			try {
				return File.createTempFile("jpdump", suffix, rootedFile("/tmp", pid, namespaceRoot));
			} catch (IOException ignored2) {
				if (namespaceRoot) {
					return createFallbackDumpFile(pid, false, suffix);
				}
				try {
					return File.createTempFile("jpdump", suffix, Platform.getTempDir());
				} catch (IOException ignored3) {
					return File.createTempFile("jpdump", suffix);
				}
			}
		}
	}

	@NotNull
	public static File createDump(boolean enabled, int pid, boolean namespaceRoot, @Nullable String requestedPath)
			throws IOException {
		// When disabled, no ids are read and no permissions are set.
		if (!enabled) {
			if (requestedPath != null) {
				return new File(requestedPath);
			}
			return createFallbackDumpFile(pid, namespaceRoot, JFR_SUFFIX);
		}
		FileOwnership.OwnerInfo ids = null;
		// If reading the ids fails, ids stays null, and the file is then placed through
		// createDumpFileForProcess and its fallbacks.
		if (Platform.isRoot() && Platform.isUnix()) {
			try {
				ids = FileOwnership.readAccessIds(pid);
			} catch (Exception ignored) {
			}
		}
		File dump;
		// The requested path is used directly for a root-owned target (uid 0) outside a namespace
		// root, and for a target that can create it itself. Otherwise a temp file is created where
		// the target can write.
		if (requestedPath == null || ids == null || ids.uid != 0 || namespaceRoot) {
			dump = createDumpFileForProcess(requestedPath, ids, pid, namespaceRoot, JFR_SUFFIX);
		} else {
			dump = new File(requestedPath);
		}
		// setPermissions runs with the target's ids only when they were read, and the file is
		// deleted if that call throws. Outside root, sandboxes and Windows, -1 is passed for both
		// ids and exceptions propagate.
		if (Platform.isRoot() && Platform.isUnix()) {
			if (ids != null) {
				try {
					FileInfo.setPermissions(dump, 384, ids.uid, ids.gid);
				} catch (Exception er) {
					dump.delete();
				}
			}
		} else if (!Platform.isSandboxed() && !Platform.isWindows()) {
			FileInfo.setPermissions(dump, 384, -1, -1);
		}
		return dump;
	}

	/**
	 * For pid 42 with namespaceRoot set, /proc/42/root/tmp/a.jfr becomes /tmp/a.jfr, which is the
	 * path as the target sees it.
	 */
	public static String stripRootPrefix(String path, int pid, boolean namespaceRoot) {
		String procRoot = procRootPath(pid);
		if (namespaceRoot && path.startsWith(procRoot)) {
			return path.substring(procRoot.length());
		}
		return path;
	}

	/**
	 * Runs on Linux only. If /tmp cannot be listed, listFiles returns null and nothing is visited.
	 */
	public static void forEachSystemdTmp(DirectoryCallback callback) {
		if (!Platform.isLinux()) {
			return;
		}
		File[] systemdDirs = new File("/tmp").listFiles(new FileFilter() {
			@Override
			public boolean accept(File path) {
				return path.isDirectory() && path.getName().startsWith("systemd-private-");
			}
		});
		if (systemdDirs == null) {
			return;
		}
		for (File systemdDir : systemdDirs) {
			File tmpDir = new File(systemdDir, "tmp");
			if (tmpDir.isDirectory()) {
				callback.onDirectory(tmpDir);
			}
		}
	}

	/**
	 * For pid 42, /var/tmp becomes /proc/42/root/var/tmp when namespaceRoot is set, and stays
	 * /var/tmp otherwise.
	 */
	public static File rootedFile(String path, int pid, boolean namespaceRoot) {
		if (namespaceRoot) {
			return new File(procRootPath(pid) + path);
		}
		return new File(path);
	}

	@NotNull
	public static String procRootPath(int pid) {
		return "/proc/" + pid + "/root";
	}

	public interface AccessIdProvider {
		@NotNull
		FileOwnership.OwnerInfo getAccessIds(int pid) throws IOException;
	}

	public interface DirectoryCallback {
		void onDirectory(File dir);
	}
}
