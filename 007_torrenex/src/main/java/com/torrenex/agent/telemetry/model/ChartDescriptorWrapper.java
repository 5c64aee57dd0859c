/*
 * Adapts a MetricBuilder to ConfigProvider by returning the builder given to the constructor from
 * getConfig, unchanged.
 */
package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe2.MetricBuilder;

public class ChartDescriptorWrapper implements ConfigProvider {

	private MetricBuilder builder;

	public ChartDescriptorWrapper(MetricBuilder builder) {
		this.builder = builder;
	}
	
	@Override
	public MetricBuilder getConfig() {
		return builder;
	}

}
