package com.torrenex.agent.profiling;

import com.torrenex.agent.base.NativeLibraries;

/**
 * On Windows the native agent library is bound to this VM by its file path.
 */
public class NativeBindings {

	/**
	 * The agent library in the platform folder of the agent home that AgentLibraries sets.
	 */
	public static String defaultPath() {
		return NativeLibraries.getLibraryFilePath(NativeLibraries.AGENT_LIBRARY_BASENAME, true);
	}

	/**
	 * Loads the library; a missing one is reported and sampling is not available.
	 */
	public static void install(String path) {
		try {
			System.load(path);
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Native agent library not loaded: " + e.getMessage());
		}
	}
}
