package com.torrenex.agent.base.complexity;

/**
 * A listener for the complexity data of a probe registry.
 */
public interface ComplexityListener {
}
