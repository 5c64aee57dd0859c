package com.torrenex.data.sampling;

/**
 * Where the names of the transactions that samples can be taken of come from.
 */
public enum SampleTransactionNameSource {
	LAST_HOUR, LAST_DAY, SAMPLED
}
