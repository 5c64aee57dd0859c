package com.torrenex.agent.base.util;

/**
 * A script of the session configuration, compiled to a class with a public no-argument
 * constructor. The class also implements the callback interface of the place it is configured for
 * ({@code ContextCallback}, {@code ArgsCallback}, {@code ObjectDescriber}, ...).
 */
public interface Script {
}
