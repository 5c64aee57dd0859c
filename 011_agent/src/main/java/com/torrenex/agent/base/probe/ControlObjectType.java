package com.torrenex.agent.base.probe;

/**
 * Denotes the type of the strings passed as <code>oids</code> to {@link Probes#addMetric(String, String[], ControlObjectType, Aggregation)}
 */
public enum ControlObjectType {

	CONTROL_OBJECT_FROM_ID("control object from id"),

	CONTROL_OBJECT_FROM_DESCRIPTION("control object from description"),

	HOTSPOT("hotspot");

	private final String label;

	ControlObjectType(String label) {
		this.label = label;
	}

	/**
	 * Returns the label, not the constant name, so use name() for a round trip through valueOf.
	 */
	@Override
	public String toString() {
		return label;
	}
}
