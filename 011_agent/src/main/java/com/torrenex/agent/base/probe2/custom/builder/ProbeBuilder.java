package com.torrenex.agent.base.probe2.custom.builder;

import com.torrenex.agent.base.probe2.custom.config.ProbeConfig;
import com.torrenex.agent.base.probe2.custom.loader.ProbeLoader;
import com.torrenex.agent.base.probe3.CustomProbe;

/**
 * Builds the custom probe of a configuration with interception methods; the native agent
 * instruments the methods and calls the probe's handlers.
 */
public class ProbeBuilder {

	private final ProbeConfig config;
	private final ProbeLoader loader;

	public ProbeBuilder(ProbeConfig config, Object options, ClassLoader classLoader, ProbeLoader loader) {
		this.config = config;
		this.loader = loader;
	}

	public static Object defaultOptions() {
		return null;
	}

	public CustomProbe build() {
		return new CustomProbe();
	}
}
