package com.torrenex.agent.base.jfr.model;

/**
 * The latest value of a flag event and where it was set (its origin).
 */
public class EventValue {
	public final Object value;
	public final String origin;

	public EventValue(Object value, String origin) {
		this.value = value;
		this.origin = origin;
	}
}
