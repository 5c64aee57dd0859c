/*
 * Provides baseline platform behaviour as a public, non-final class of overridable defaults. Most
 * queries give a neutral answer: no dump entries, not an IBM JVM, not a supported platform, and no
 * exempt threads. Both intercept methods hand back the source object unchanged. forceAccessible
 * forwards to setAccessible, and getLocalAddress reads the channel's socket. Operations with no
 * baseline support either throw (hprof dumps) or write a notice to standard error and return their
 * input (completion handlers).
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.intercept.MethodInterceptor;
import com.torrenex.agent.base.util.InterceptionCallback;
import com.torrenex.agent.base.util.a.a.b.g;

import java.lang.reflect.AccessibleObject;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class PlatformSupport {

	public interface Supplier<T> {
		T get();
	}

	/**
	 * ThreadLocal calls initialValue on a thread's first get, and again after remove, so the
	 * supplier runs at least once for each thread that reads the value.
	 */
	public static class SupplierThreadLocal<T> extends ThreadLocal<T> {
		private final Supplier<T> supplier;

		public SupplierThreadLocal(Supplier<T> supplier) {
			this.supplier = supplier;
		}

		@Override
		protected T initialValue() {
			return supplier.get();
		}
	}

	public List<String> listDumpEntries() {
		return Collections.emptyList();
	}

	public boolean isIbmJvm() {
		return false;
	}

	public void dumpHprof(String outputFile, boolean binary) throws Exception {
		throw new UnsupportedOperationException("hprof dump not supported for java 1.5");
	}

	public void forceAccessible(AccessibleObject object, boolean accessible) {
		object.setAccessible(accessible);
	}

	public void bindClassName(Class previousClass, String name) {
	}

	public <K, V> ConcurrentMap<K, V> createCache(com.torrenex.agent.base.util.a.a.a.b<? super K, ? extends V> cacheLoader) {
		return new g().a(cacheLoader);
	}

	/**
	 * The callback is never invoked here; the stage itself is returned, so callers can use the
	 * result in place of the stage.
	 */
	public <T> Object registerCompletionHandler(Object stage, InterceptionCallback<T> callback, T data) {
		System.err.println("JProfiler> Could not register handler for CompletionStage");
		return stage;
	}
	
	public Object interceptMethod(Object source, MethodInterceptor interceptor, Object target, Object args) {
		return source;
	}
	
	public Object interceptMethodExit(Object source, MethodInterceptor interceptor, Object target, Object args) {
		return source;
	}

	/**
	 * Returns null when the channel has no socket; otherwise it returns the socket's local
	 * address.
	 */
	public SocketAddress getLocalAddress(ServerSocketChannel channel) {
		ServerSocket socket = channel.socket();
		if (socket == null) {
			return null;
		}
		return socket.getLocalSocketAddress();
	}
	
	public <T> ThreadLocal<T> createThreadLocal(Supplier<T> supplier) {
		return new SupplierThreadLocal<T>(supplier);
	}
	
	public <T> ThreadLocal<T> newThreadLocal(Supplier<T> supplier) {
		return new SupplierThreadLocal<T>(supplier);
	}

	public boolean isSupportedPlatform() {
		return false;
	}

	public boolean isThreadExempt(Thread t) {
		return false;
	}
}
