package com.torrenex.agent.util;

/**
 * A script of the session configuration, compiled to a class with a public no-argument constructor.
 */
public interface Script {

	Object execute(Object[] args) throws Exception;
}
