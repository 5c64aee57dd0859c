package com.torrenex.agent.config.base;

/**
 * A value with a compact label beside its long text.
 */
public interface ShortNameProvider {

	String getShortName();
}
