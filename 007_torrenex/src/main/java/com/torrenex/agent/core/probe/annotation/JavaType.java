package com.torrenex.agent.core.probe.annotation;

/**
 * The type of an argument or return value that a handler method of a probe receives.
 */
public enum JavaType {
	VOID, INT, OBJECT
}
