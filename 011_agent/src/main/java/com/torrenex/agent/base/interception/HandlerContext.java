package com.torrenex.agent.base.interception;

/**
 * Wraps an asynchronous handler of a framework so that the tracking carries over to its call.
 */
public interface HandlerContext {

    Object wrapHandler(Object handler, int type);
}
