package com.torrenex.agent.base;

public class ServiceLocator {

	/**
	 * This can be replaced through setImpl. The default calls DefaultServices.create() on every
	 * lookup.
	 */
	private static ServiceSource impl = new DefaultServiceLocator();

	public static void setImpl(ServiceSource impl) {
		ServiceLocator.impl = impl;
	}

	public static AgentService getService() {
		return impl.getService();
	}

	public interface ServiceSource {
		AgentService getService();
	}

	public static class DefaultServiceLocator implements ServiceSource {
		public AgentService getService() {
			return DefaultServices.create();
		}
	}
}
