package com.torrenex.agent.instrument.definition.annotation;

import com.torrenex.agent.instrument.definition.DefinitionTarget;
import com.torrenex.agent.probe2.InterceptionMethod;

import java.util.Set;

/**
 * A rule of an annotation that a user configured: on a class, it applies to the methods that the class
 * declares.
 */
public class GroupRule implements RuleDefinition, DefinitionTarget {

	private final boolean classLevel;
	private volatile Set<InterceptionMethod> definedMethods;

	public GroupRule(boolean classLevel) {
		this.classLevel = classLevel;
	}

	public boolean isClassLevel() {
		return classLevel;
	}

	@Override
	public boolean isMethodRule() {
		return !classLevel;
	}

	@Override
	public boolean isTypeRule() {
		return classLevel;
	}

	@Override
	public void setDefinedMethods(Set<InterceptionMethod> definedMethods) {
		this.definedMethods = definedMethods;
	}

	public Set<InterceptionMethod> getDefinedMethods() {
		return definedMethods;
	}
}
