package com.torrenex.agent.base.probe2.proxy;

/**
 * Creates instances of one generated proxy class.
 */
public interface ProxyFactory {

	/**
	 * @param delegate the library object that the proxy's methods call
	 */
	FrameDataWrapper create(Object delegate, Object payload, Object data, int type);
}
