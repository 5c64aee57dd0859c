package com.torrenex.agent.core;

/**
 * Settings of the agent's start, set by the native agent library from its options: with autoStart the probes
 * of the session configuration are applied at once rather than when the profiling UI connects.
 */
public class AgentSettings {

	public static boolean autoStart;
}
