package com.torrenex.data.config;

/**
 * The unit in which counts are shown.
 */
public enum FrequencyUnit {
	PER_MINUTE
}
