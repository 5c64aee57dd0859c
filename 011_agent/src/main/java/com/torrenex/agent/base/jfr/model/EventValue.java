package com.torrenex.agent.base.jfr.model;

/**
 * The value of a VM flag and where it was set.
 */
public class EventValue {

	public final Object value;
	public final String origin;

	public EventValue(Object value, String origin) {
		this.value = value;
		this.origin = origin;
	}
}
