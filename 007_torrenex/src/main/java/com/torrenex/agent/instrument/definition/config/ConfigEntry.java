package com.torrenex.agent.instrument.definition.config;

import com.torrenex.agent.callee.PojoHandler;
import com.torrenex.agent.instrument.definition.TypeCache;

/**
 * A configured method rule with the handler that its transactions go to.
 */
public class ConfigEntry {

	private final ConfigurableRule rule;
	private final PojoHandler handler;

	public ConfigEntry(ConfigurableRule rule, PojoHandler handler) {
		this.rule = rule;
		this.handler = handler;
	}

	public ConfigurableRule getRule() {
		return rule;
	}

	public PojoHandler getHandler(TypeCache.Context context) {
		return handler;
	}
}
