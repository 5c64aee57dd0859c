/*
 * Gives the hook typed-free access to Apache 5 request and response objects, and wraps them into
 * FrameDataWrapper carriers for trace data. A wrap method may return null, and the hook then keeps
 * the original object. getUri may return null, and the hook then falls back to getPath.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.hook.reactive.ObjectWrapper;

import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;

public interface ApacheRequestAccessor {

	/**
	 * Slash-form internal names of agent-side callee classes, used as interception targets by
	 * ApacheHttpClientHook.
	 */
	public static final String APACHE_ASYNC_CONSUMER_CLASS = "com/torrenex/agent/base/callee/Apache5HttpAsyncResponseConsumer";
	public static final String APACHE_ASYNC_PRODUCER_CLASS = "com/torrenex/agent/base/callee/Apache5HttpAsyncRequestProducer";
	public static final String APACHE_REQUEST_CHANNEL_CLASS = "com/torrenex/agent/base/callee/Apache5RequestChannel";
	public static final String APACHE_EXCHANGE_CLASS = "com/torrenex/agent/base/callee/Apache5Exchange";
	
	/**
	 * Wraps a request with a class name and tracking id in executeWithTrace and executeAsync.
	 */
	ObjectWrapper getTracker();
	
	FrameDataWrapper wrapContext(Object httpContext) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;
	FrameDataWrapper wrapResponse(Object response) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;
	FrameDataWrapper wrapRequest(Object request) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;
	FrameDataWrapper wrapExchange(Object exchange) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

	Object getPath(Object requestObject);
	
	Object getUri(Object requestObject);
	
	String getName(Object requestObject);

	int getStatus(Object response);
}
