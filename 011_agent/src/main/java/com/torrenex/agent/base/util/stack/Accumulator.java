package com.torrenex.agent.base.util.stack;

/**
 * A stack of longs.
 */
public interface Accumulator {

	void push(long value);

	/**
	 * The top value, removed; the default when the stack is empty.
	 */
	long pop(long defaultValue);
}
