package com.torrenex.agent.common.collections;

/**
 * The distinct long values collected, for example thread ids.
 */
public interface StatsBase {

	int size();

	long[] snapshot();
}
