package com.torrenex.agent.base.descriptors;

/**
 * A chart series of a probe.
 */
public interface MetricDescriptor {

	String getName();

	int getId();

	boolean isCumulative();

	Aggregator getMetricUnit();

	String getCategory();
}
