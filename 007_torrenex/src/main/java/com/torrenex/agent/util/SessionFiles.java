package com.torrenex.agent.util;

import com.torrenex.agent.base.NativeLibraries;

import java.io.File;

/**
 * Files that the agent saved for a session.
 */
public class SessionFiles {

	/**
	 * A file saved in the agent's temporary directory is deleted when the VM exits.
	 */
	public static void complete(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && parent.equals(NativeLibraries.getTempDir().getAbsoluteFile())) {
			ConfigKeys.deleteOnExitQuietly(file);
		}
	}
}
