package com.torrenex.agent.base.probe2.filter;

/**
 * What a filtered hot spot list does with the time of the entries that the filter removes: keep
 * it out, or add it to the calling entry.
 */
public enum ExcessTimeMode {
	DISCARD, ADD_TO_CALLER;

	/**
	 * The mode of the front end's id; an unknown id discards.
	 */
	public static ExcessTimeMode fromId(int id) {
		return id == 1 ? ADD_TO_CALLER : DISCARD;
	}
}
