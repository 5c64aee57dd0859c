package com.torrenex.agent.base.interception;

/**
 * Wraps an event-loop handler so that the call tracking follows it; implemented in the library's class
 * loader.
 */
public interface HandlerContext {
	Object wrapHandler(Object handler, int type);
}
