package com.torrenex.agent.base;

import com.torrenex.agent.base.util.log.ProbeLogger;

import java.util.function.Supplier;

/**
 * Uses JDK internals to create a carrier thread local for thread local usage
 * with virtual threads.
 */
public class VirtualThreadLocalSupport extends VThreadSupport {
	private static boolean initialized = false;

	@Override
	public <T> ThreadLocal<T> createThreadLocal(JvmSupport.ValueFactory<T> factory) {
		try {
			initJdkAccess();
			return CarrierThreadLocalFactory.create(factory);
		}
		catch (Throwable e) {
			try {
				ProbeLogger.logError(e);
			}
			catch (UnsatisfiedLinkError e2) {
				// native logging not linked
			}
			return super.createThreadLocal(factory);
		}
	}

	@Override
	public boolean isCurrentVirtual() {
		return Thread.currentThread().isVirtual();
	}

	@Override
	public boolean isVirtual(Thread thread) {
		return thread.isVirtual();
	}

	private synchronized void initJdkAccess() {
		if (!initialized) {
			// Set before openPackage, so a failed open is not retried.
			initialized = true;
			openPackage(String.class, "jdk.internal.misc");
		}
	}

	static class CarrierThreadLocalFactory {
		static <T> ThreadLocal<T> create(final JvmSupport.ValueFactory<T> factory) {
			return new JProfilerCarrierThreadLocal<T>(new Supplier<T>() {
				@Override
				public T get() {
					// Each carrier thread's first access takes the factory's initialValue.
					return factory.initialValue();
				}
			});
		}
	}
}
