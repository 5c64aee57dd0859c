/*
 * Attach hooks: start sets started, then passes options to Agent.initializeAttach; stop calls
 * Agent.startSampler.
 */
package com.torrenex.agent.base;

public class AgentStarter
{
	public static boolean started;

	static
	{
		started = false;
	}

	static void start(String ignore, String options)
	{
		started = true;
		Agent.initializeAttach(true, options);
	}

	static void stop()
	{
		Agent.startSampler();
	}
}
