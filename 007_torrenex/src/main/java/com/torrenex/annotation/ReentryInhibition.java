package com.torrenex.annotation;

/**
 * Which transactions that start inside a running transaction are counted as part of it instead of as
 * transactions of their own: none, all, those of the same type, group or definition, those defined by
 * annotations, or those of the same annotation.
 */
public enum ReentryInhibition {
	NONE, ALL, TYPE, GROUP, DEF, DEV_OPS, ANNOTATION
}
