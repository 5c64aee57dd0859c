package com.torrenex.agent.instrument.definition.config;

import com.torrenex.agent.instrument.definition.DefinitionTarget;
import com.torrenex.agent.instrument.definition.annotation.RuleDefinition;
import com.torrenex.agent.probe2.InterceptionMethod;

import java.util.Set;

/**
 * A method rule of the configured transaction definitions: the methods of a class (or of its subclasses
 * and implementations, if type scoped), with their arguments passed along if the naming uses them.
 */
public class ConfigurableRule implements RuleDefinition, DefinitionTarget {

	private final String className;
	private final boolean typeScoped;
	private final boolean includeArguments;
	private final boolean definesMethods;
	private volatile Set<InterceptionMethod> definedMethods;

	public ConfigurableRule(String className, boolean typeScoped, boolean includeArguments, boolean definesMethods) {
		this.className = className;
		this.typeScoped = typeScoped;
		this.includeArguments = includeArguments;
		this.definesMethods = definesMethods;
	}

	/**
	 * Dotted.
	 */
	public String getClassName() {
		return className;
	}

	public boolean isTypeScoped() {
		return typeScoped;
	}

	public boolean includeArguments() {
		return includeArguments;
	}

	/**
	 * Whether the rule applies to the methods that the class declares, which it is told.
	 */
	public boolean definesMethods() {
		return definesMethods;
	}

	@Override
	public void setDefinedMethods(Set<InterceptionMethod> definedMethods) {
		this.definedMethods = definedMethods;
	}

	public Set<InterceptionMethod> getDefinedMethods() {
		return definedMethods;
	}

	@Override
	public boolean isMethodRule() {
		return true;
	}

	@Override
	public boolean isTypeRule() {
		return false;
	}
}
