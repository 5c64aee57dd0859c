package com.torrenex.agent.base;

/**
 * How the agent runs: offline (recording to a file without a front end) or attached to one.
 */
public class AgentMode {

	/**
	 * Set by the native agent when it starts in offline mode.
	 */
	public static volatile boolean offline;
}
