/*
 * Implemented by anything that supplies a MetricBuilder configuration through getConfig.
 */
package com.torrenex.agent.probe2;

public interface ConfigProvider {
	MetricBuilder getConfig();
}
