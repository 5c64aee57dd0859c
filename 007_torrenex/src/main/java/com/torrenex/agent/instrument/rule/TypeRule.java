package com.torrenex.agent.instrument.rule;

import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.instrument.definition.config.ConfigurableRule;

/**
 * A transaction definition applied to a method: its calls start and end a transaction of the handler, named
 * from the class and method.
 */
public class TypeRule implements Rule {

	private final Object config;
	private final Handler handler;

	public TypeRule(Object config, Handler handler) {
		this.config = config;
		this.handler = handler;
	}

	/**
	 * The definition that the rule stems from: a configured rule, or a rule of an annotation.
	 */
	public Object config() {
		return config;
	}

	public Handler handler() {
		return handler;
	}

	/**
	 * The class name that names the transaction.
	 */
	public String fromName(String normalizedClassName) {
		return normalizedClassName;
	}

	@Override
	public boolean isEnterEnabled() {
		return true;
	}

	@Override
	public boolean isReturnEnabled() {
		return true;
	}

	@Override
	public boolean isExceptionEnabled() {
		return true;
	}

	@Override
	public boolean appliesToStatic() {
		return false;
	}

	@Override
	public boolean needsOwner() {
		return false;
	}

	@Override
	public boolean needsArguments() {
		return config instanceof ConfigurableRule && ((ConfigurableRule) config).includeArguments();
	}
}
