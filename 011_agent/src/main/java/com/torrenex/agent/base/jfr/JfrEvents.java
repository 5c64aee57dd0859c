package com.torrenex.agent.base.jfr;

/**
 * The JFR events whose values the GC data collector reads besides the GC events.
 */
class JfrEvents {

	/**
	 * The VM flag events, each with a name, a value and an origin.
	 */
	static final String[] SNAPSHOT_EVENTS = {"jdk.IntFlag", "jdk.UnsignedIntFlag", "jdk.LongFlag", "jdk.UnsignedLongFlag",
			"jdk.DoubleFlag", "jdk.BooleanFlag", "jdk.StringFlag"};

	/**
	 * The GC configuration events, whose fields are kept under the event's prefix.
	 */
	static final String[] FIELD_EVENTS = {"jdk.GCConfiguration", "jdk.GCHeapConfiguration", "jdk.YoungGenerationConfiguration",
			"jdk.GCSurvivorConfiguration", "jdk.GCTLABConfiguration"};

	/**
	 * For example "jdk.GCConfiguration" gives "GCConfiguration.".
	 */
	static String eventPrefix(String eventName) {
		return eventName.substring(eventName.lastIndexOf('.') + 1) + ".";
	}

	/**
	 * The "when" field of a heap or metaspace summary: true before the collection, false after it.
	 */
	static boolean parseWhen(String when) {
		return "Before GC".equals(when);
	}
}
