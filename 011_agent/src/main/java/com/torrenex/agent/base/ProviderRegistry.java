/*
 * Holds one static Provider that getCurrent asks for the current ProbeBackend. By default that
 * backend is the calling thread's ThreadContext, and setProvider swaps the source for all callers.
 */
package com.torrenex.agent.base;

public class ProviderRegistry {
	private static Provider provider = new DefaultProvider();

	public static void setProvider(Provider provider) {
		ProviderRegistry.provider = provider;
	}

	public static ProbeBackend getCurrent() {
		return provider.get();
	}

	public interface Provider {
		ProbeBackend get();
	}
	
	public static class DefaultProvider implements Provider {
		@Override
		public ProbeBackend get() {
			return ThreadContext.currentContext();
		}
	}
}
