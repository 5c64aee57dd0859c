package com.torrenex.agent.base.jfr;

import com.torrenex.agent.base.jfr.model.EventValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies of the collected VM flag values.
 */
class EventValues {

	/**
	 * An unmodifiable copy, so that it can be handed to several callers.
	 */
	static Map<String, EventValue> copyOf(Map<String, EventValue> values) {
		return Collections.unmodifiableMap(new HashMap<String, EventValue>(values));
	}
}
