package com.torrenex.agent.base;

/**
 * Whether the native agent profiles: it sets the flag when profiling starts.
 */
public class Profiling {

	private static volatile boolean active;

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean active) {
		Profiling.active = active;
	}
}
