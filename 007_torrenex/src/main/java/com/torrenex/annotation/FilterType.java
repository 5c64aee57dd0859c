package com.torrenex.annotation;

/**
 * How the filter of an inheritance is written.
 */
public enum FilterType {
	WILDCARD, REGEX
}
