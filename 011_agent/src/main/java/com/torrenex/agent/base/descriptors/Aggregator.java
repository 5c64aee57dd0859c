package com.torrenex.agent.base.descriptors;

/**
 * What a chart series of a probe sums up over its event types.
 */
public enum Aggregator {
	BYTES(1), TOKENS(2);

	private final int code;

	Aggregator(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static Aggregator fromCode(int code) {
		for (Aggregator aggregator : values()) {
			if (aggregator.code == code) {
				return aggregator;
			}
		}
		throw new IllegalArgumentException("unknown aggregator " + code);
	}
}
