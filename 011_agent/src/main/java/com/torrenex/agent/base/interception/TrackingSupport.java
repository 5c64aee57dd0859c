package com.torrenex.agent.base.interception;

/**
 * Tracking through coroutine contexts.
 */
public interface TrackingSupport {

	/**
	 * The tracking value that a coroutine context carries; implemented in the library's class loader.
	 */
	interface LoaderContext {
		int getValue();

		void setValue(int value);
	}
}
