package com.torrenex.agent.base.jfr;

/**
 * The JFR events whose values the GC data holds beside the collections.
 */
class JfrEvents {

	/**
	 * Flag events: each has a name, a value and an origin.
	 */
	static final String[] SNAPSHOT_EVENTS = {"jdk.IntFlag", "jdk.UnsignedIntFlag", "jdk.LongFlag", "jdk.UnsignedLongFlag",
			"jdk.DoubleFlag", "jdk.BooleanFlag", "jdk.StringFlag"};

	/**
	 * Configuration events, whose fields are kept under the event's prefix.
	 */
	static final String[] FIELD_EVENTS = {"jdk.GCConfiguration", "jdk.GCHeapConfiguration", "jdk.YoungGenerationConfiguration",
			"jdk.GCSurvivorConfiguration", "jdk.GCTLABConfiguration"};

	/**
	 * "jdk.GCConfiguration" gives "GCConfiguration.".
	 */
	static String eventPrefix(String eventName) {
		return eventName.substring(eventName.lastIndexOf('.') + 1) + ".";
	}

	/**
	 * The "when" field of heap and metaspace summaries: true for "Before GC".
	 */
	static boolean parseWhen(String when) {
		return "Before GC".equals(when);
	}
}
