package com.torrenex.agent.instrument.transaction.naming;

/**
 * What the display names of the transaction definitions that annotations make start with; the group
 * follows.
 */
public class DisplayPrefixes {

	public static final String CLASS_ANNOTATION_PREFIX = "Class annotation ";

	public static final String METHOD_ANNOTATION_PREFIX = "Method annotation ";
}
