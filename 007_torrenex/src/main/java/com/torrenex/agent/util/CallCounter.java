package com.torrenex.agent.util;

/**
 * The nesting depth of calls on one thread.
 */
public class CallCounter {

	public int depth;
}
