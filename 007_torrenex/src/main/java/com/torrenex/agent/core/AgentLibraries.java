package com.torrenex.agent.core;

import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.base.NativeLibraryLoader;

import java.io.File;

/**
 * Loads the native agent library into this VM, for a VM that profiles itself rather than being started with
 * the agent.
 */
public class AgentLibraries {

	/**
	 * Makes the folder the agent home and loads the library from its platform folder. A missing library is
	 * reported and the native parts are not available.
	 */
	public static void init(File directory) {
		NativeLibraries.setAgentHome(directory);
		try {
			NativeLibraryLoader.loadNativeLibrary(new File(directory, NativeLibraries.getPlatformName(true)).getPath());
		} catch (UnsatisfiedLinkError e) {
			System.err.println(e.getMessage() + " Native agent parts are not available.");
		}
	}
}
