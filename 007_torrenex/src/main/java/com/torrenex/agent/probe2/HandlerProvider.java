/*
 * Supplies an array of ConfigProvider objects, each able to return a MetricBuilder.
 */
package com.torrenex.agent.probe2;

public interface HandlerProvider {
	ConfigProvider[] getConfigProviders();
}
