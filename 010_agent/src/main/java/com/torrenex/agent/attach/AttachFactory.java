/*
 * Picks the attach provider for the current operating system. It also keeps process-wide settings:
 * the native library directory, an alternate one, and a callback that AttachNative runs while
 * loading. setLibDirs must run before these are needed, because until then the getter returns null
 * and runCallback does nothing.
 */
package com.torrenex.agent.attach;

import com.torrenex.agent.base.Platform;
import com.torrenex.agent.dump.ValidationException;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class AttachFactory {

	public static final String DEBUG_PROPERTY = "jprofiler.externalAttachDebug";
	public static final boolean DEBUG = Boolean.getBoolean(DEBUG_PROPERTY);

	private static File libDir;
	private static File altLibDir;
	private static Callback callback;

	/**
	 * attachDir is used only on BSD and macOS and ignored elsewhere. Linux gets the
	 * namespace-aware provider, and an unrecognised platform falls back to the plain socket
	 * provider.
	 */
	public static AbstractAttachProvider createProvider(int pid, @Nullable String attachDir) throws IOException, ValidationException {
		if (Platform.isWindows()) {
			return new PipeChannel(pid);
		} else if (Platform.isLinux()) {
			return new NamespaceAttachProvider(pid);
		} else if (Platform.isBsd() || Platform.isMacOs()) {
			return new BsdAttachProvider(pid, (attachDir == null ? null : new File(attachDir)));
		} else if (Platform.isAix()) {
			return new CwdAttachProvider(pid);
		} else if (Platform.isSolaris()) {
			return new DoorAttachProvider(pid);
		} else {
			return new SocketAttachProvider(pid);
		}
	}

	public static void setLibDirs(File libDir, File altLibDir, Callback callback) {
		AttachFactory.libDir = libDir;
		AttachFactory.altLibDir = altLibDir;
		AttachFactory.callback = callback;
	}

	public static File getLibDir(boolean alt) {
		// True returns the alternate directory; WinAttachProvider passes the target's bitness when
		// it differs from its own.
		return alt ? altLibDir : libDir;
	}

	public interface Callback {
		void run();
	}

	public static void runCallback() {
		if (callback != null) {
			callback.run();
		}
	}

}
