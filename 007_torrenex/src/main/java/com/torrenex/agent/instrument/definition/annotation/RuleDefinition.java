package com.torrenex.agent.instrument.definition.annotation;

/**
 * A definition of transactions that applies to methods (a method rule), to whole classes (a type rule), or
 * to both.
 */
public interface RuleDefinition {

	boolean isMethodRule();

	boolean isTypeRule();
}
