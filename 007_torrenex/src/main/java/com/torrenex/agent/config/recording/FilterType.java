package com.torrenex.agent.config.recording;

/**
 * How sampling treats the classes of a filter entry: compact keeps the first call into them as one node, full
 * leaves them out entirely.
 */
public enum FilterType {
	COMPACT, FULL
}
