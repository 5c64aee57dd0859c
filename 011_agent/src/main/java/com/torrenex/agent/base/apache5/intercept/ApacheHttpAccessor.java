/*
 * Declares reflective getters over untyped objects, so callers can read requests, contexts,
 * responses, channels and handlers without compile-time HTTP client types.
 */
package com.torrenex.agent.base.apache5.intercept;

public interface ApacheHttpAccessor {
	/**
	 * Internal class name in slash form, the form bytecode uses.
	 */
	public static final String ASYNC_CONSUMER_CLASS = "com/torrenex/agent/base/callee/ApacheHttpAsyncResponseConsumer";

	public Object getTarget(Object requestImpl);

	public String getRequestUri(Object request);

	public void setProperty(Object context, String key, String value);

	public String getKey(Object context);

	public Object getContext(Object response);

	public Object getResponse(Object state);

	public int getCode(Object response);

	public Object getSession(Object context);

	public Object getEntity(Object requestImpl);

	public Object getChannel(Object requestImpl);

	public Object getHandler(Object executionId);

	public Object getConnection(Object channel);

	/**
	 * The declared reflection exceptions propagate to the caller.
	 */
	public Object invokeTarget(Object requestImpl) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;
}
