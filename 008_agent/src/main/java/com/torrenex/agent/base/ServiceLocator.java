package com.torrenex.agent.base;

public class ServiceLocator {

	/**
	 * This can be replaced through setImpl. The default calls ThreadContext.currentContext() on every
	 * lookup.
	 */
	private static ServiceSource impl = new DefaultServiceLocator();

	public static void setImpl(ServiceSource impl) {
		ServiceLocator.impl = impl;
	}

	public static ProbeBackend getService() {
		return impl.getService();
	}

	public interface ServiceSource {
		ProbeBackend getService();
	}

	public static class DefaultServiceLocator implements ServiceSource {
		public ProbeBackend getService() {
			return ThreadContext.currentContext();
		}
	}
}
