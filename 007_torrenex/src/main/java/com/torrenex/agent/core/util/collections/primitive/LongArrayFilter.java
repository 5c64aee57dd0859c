package com.torrenex.agent.core.util.collections.primitive;

/**
 * Accepts the values of an array.
 */
public class LongArrayFilter implements ValueFilter {

	private final long[] values;

	public LongArrayFilter(long[] values) {
		this.values = values;
	}

	@Override
	public boolean accepts(long value) {
		for (long v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}
}
