package com.torrenex.agent.config.base;

/**
 * A choice that has a compact name besides the label that toString gives.
 */
public interface ShortNameProvider {

	String getShortName();
}
