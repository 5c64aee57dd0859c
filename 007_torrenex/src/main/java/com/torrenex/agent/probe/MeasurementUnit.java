package com.torrenex.agent.probe;

/**
 *	The MeasurementUnit class has a fixed number of instances.
 *	It's equivalent to an enumeration, with a label for each instance.
 *
 **/
public class MeasurementUnit {
	
	/** Time measurement. */
	public static final MeasurementUnit times = new MeasurementUnit("Times");

	/** Count measurement. */
	public static final MeasurementUnit counts = new MeasurementUnit("Counts");
	
	/** Throughput measurement. */
	public static final MeasurementUnit throughput = new MeasurementUnit("Throughput");

	// The measurement label.
	private String label;

	/**
	 * The constructor is private, so only the three constants exist, and == identifies them.
	 * toString returns the label.
	 */
	private MeasurementUnit(String label) {
		super();
		this.label = label;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return label;
	}

}
