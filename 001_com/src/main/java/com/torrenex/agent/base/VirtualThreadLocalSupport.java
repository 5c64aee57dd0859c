package com.torrenex.agent.base;

import com.torrenex.agent.base.util.log.Log;

import java.util.function.Supplier;

/**
 * Uses JDK internals to create a carrier thread local for thread local usage
 * with virtual threads.
 */
public class VirtualThreadLocalSupport extends StackWalkingInspector {
	private static boolean initialized = false;

	@Override
	public <T> ThreadLocal<T> createThreadLocal(Initializer<T> factory) {
		try {
			initJdkAccess();
			return CarrierThreadLocalFactory.create(factory);
		}
		catch (Throwable e) {
			try {
				Log.infoThrowable(e);
			}
			catch (UnsatisfiedLinkError e2) {
				// native logging not linked
			}
			return super.createThreadLocal(factory);
		}
	}

	@Override
	public boolean isEnabled() {
		return Thread.currentThread().isVirtual();
	}

	@Override
	public boolean isTracked(Thread thread) {
		return thread.isVirtual();
	}

	private synchronized void initJdkAccess() {
		if (!initialized) {
			// Set before markIgnored, so a failed open is not retried.
			initialized = true;
			markIgnored(String.class, "jdk.internal.misc");
		}
	}

	static class CarrierThreadLocalFactory {
		static <T> ThreadLocal<T> create(final Initializer<T> factory) {
			return new TorrenexCarrierThreadLocal<T>(new Supplier<T>() {
				@Override
				public T get() {
					// Each carrier thread's first access takes the factory's initialValue.
					return factory.initialValue();
				}
			});
		}
	}
}
