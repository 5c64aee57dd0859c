package com.torrenex.agent.core.engine.entry;

/**
 * An entry that keeps the values of the samples merged into it.
 */
public interface SampledEvent {

	void addSample(Object value);
}
