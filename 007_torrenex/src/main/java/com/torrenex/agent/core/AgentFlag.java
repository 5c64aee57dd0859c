package com.torrenex.agent.core;

/**
 * Whether the agent records calls, for code that cannot read the flag that CallTracer sets on String.
 */
public class AgentFlag {

	public static volatile boolean enabled;
}
