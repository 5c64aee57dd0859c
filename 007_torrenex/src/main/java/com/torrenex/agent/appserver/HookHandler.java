package com.torrenex.agent.appserver;

import com.torrenex.agent.core.InstrumentationHook;

/**
 * Interface of a handler for a specific features.
 */
public interface HookHandler {

	/**
	 * Get the instrumentation hook to report to.
	 *
	 * @return the hook for the current invocation
	 */
	InstrumentationHook openScope();

	/**
	 * Handle an error.
	 *
	 * @param throwable throwable to handle
	 * @throws Throwable may rethrow the throwable
	 */
	void onError(Throwable throwable) throws Throwable;

	/**
	 * Get a configuration setting.
	 *
	 * @return {@code true} if the hook should be active
	 */
	boolean getConfig();

}
