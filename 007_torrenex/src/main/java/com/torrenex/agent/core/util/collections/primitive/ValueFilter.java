package com.torrenex.agent.core.util.collections.primitive;

/**
 * Selects long values.
 */
public interface ValueFilter {

	boolean accepts(long value);
}
