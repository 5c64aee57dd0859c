package com.torrenex.agent.probe;

/**
 *	The ControlSource class has a fixed number of instances.
 *	It's equivalent to an enumeration, with a description for each instance.
 *
 **/
public class ControlSource {
	
	/** Control object from id. */
	public static final ControlSource fromId = new ControlSource("control object from id");
	
	/** Control object from description. */
	public static final ControlSource fromDescription = new ControlSource("control object from description");

	/** Control object from hotspot. */
	public static final ControlSource hotspot = new ControlSource("hotspot");

	/** Rate of events. */
	public static final ControlSource RATE = new ControlSource("rate");

	/** Ratio of events. */
	public static final ControlSource RATIO = new ControlSource("ratio");

	private String description;

	/**
	 * The constructor is private, so only these constants exist. Since equals is not
	 * overridden, comparison by == is enough.
	 */
	private ControlSource(String description) {
		super();
		this.description = description;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return description;
	}

}
