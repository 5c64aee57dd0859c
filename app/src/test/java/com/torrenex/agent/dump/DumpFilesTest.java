package com.torrenex.agent.dump;

import com.torrenex.agent.base.Platform;
import com.torrenex.agent.dump.posix.DumpSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Where a dump of another VM is written when the dumping process is root, and the agent files copied for a
 * target VM of another user.
 */
class DumpFilesTest {

	@TempDir
	Path dir;

	private static final int PID = (int)ProcessHandle.current().pid();

	@Test
	void dumpFileOfATargetInAnotherMountNamespace() throws Exception {
		assumeTrue(Platform.isRoot() && Platform.isLinux());
		// a target run by root writes the requested file itself
		assertNull(DumpFiles.resolveDumpDir(dir.resolve("a.hprof").toString(), PID, false));

		// a target in another mount namespace is reached through its root, /proc/<pid>/root
		File dump = DumpFiles.createDumpFile(PID, true, ".hprof");
		try {
			assertTrue(dump.getPath().startsWith("/proc/" + PID + "/root/var/tmp/") || dump.getPath().startsWith("/proc/" + PID + "/root/tmp/"), dump.getPath());
			String seenByTarget = DumpFiles.stripRootPrefix(dump.getPath(), PID, true);
			assertEquals(dump.getPath().substring(("/proc/" + PID + "/root").length()), seenByTarget);
			assertTrue(new File(seenByTarget).isFile());
		} finally {
			dump.delete();
		}

		// a dump that is not asked for where the target writes goes to its temp directory
		File jfr = DumpFiles.createDump(false, PID, true, null);
		try {
			assertTrue(jfr.getName().endsWith(DumpFiles.JFR_SUFFIX) && jfr.getPath().startsWith("/proc/" + PID + "/root/"), jfr.getPath());
		} finally {
			jfr.delete();
		}
		assertEquals(dir.resolve("b.jfr").toFile(), DumpFiles.createDump(false, PID, false, dir.resolve("b.jfr").toString()));
	}

	@Test
	void agentFilesCopiedWithTheirModes() throws Exception {
		assumeTrue(DumpSupport.canUseNative);
		Path agent = Files.createDirectories(dir.resolve("agent"));
		Files.write(agent.resolve("agent.jar"), new byte[] {1, 2, 3});
		Path lib = Files.createDirectories(agent.resolve("linux-x64"));
		Files.write(lib.resolve("libagent.so"), new byte[] {4, 5});
		Files.write(lib.resolve(".hidden"), new byte[] {6});
		Files.setPosixFilePermissions(agent.resolve("agent.jar"), PosixFilePermissions.fromString("rw-------"));

		File copy = DumpSupport.getCachedCopy(agent.resolve("agent.jar").toFile());
		assertNotNull(copy);
		Path copyDir = copy.toPath().getParent();
		try {
			assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
			assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(copy.toPath())));
			Path copiedLib = copyDir.resolve("linux-x64");
			assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(copiedLib)));
			assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(copiedLib.resolve("libagent.so")));
			assertFalse(Files.exists(copiedLib.resolve(".hidden")));
			assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(copyDir.getParent())));

			// the same files give the same folder; changed files another one
			assertEquals(copy, DumpSupport.getCachedCopy(agent.resolve("agent.jar").toFile()));
			Files.write(lib.resolve("libagent.so"), new byte[] {7});
			File changed = DumpSupport.getCachedCopy(agent.resolve("agent.jar").toFile());
			assertNotEquals(copy.getParentFile(), changed.getParentFile());
			delete(changed.toPath().getParent());
		} finally {
			delete(copyDir);
		}
	}

	private static void delete(Path path) throws Exception {
		try (Stream<Path> files = Files.walk(path)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
