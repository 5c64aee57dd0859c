package com.torrenex.agent.base.probe.builtin;

/**
 * The JMS probe's access to the messaging API of an application's class loader.
 */
public class JmsLoader {

	/**
	 * Reads messages; implemented in the library's class loader (javax or jakarta).
	 */
	public interface Context {
		Object extractJmsDestination(Object message);
	}
}
