package com.torrenex.agent.instrument.definition;

import com.torrenex.agent.probe2.InterceptionMethod;

import java.util.Set;

/**
 * A definition that applies to the methods that a class declares, which it is told when the class is read.
 */
public interface DefinitionTarget {

	void setDefinedMethods(Set<InterceptionMethod> definedMethods);
}
