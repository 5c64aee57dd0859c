/*
 * Grants module opens and exports for packages through a replaceable handler, remembering per
 * package name which of the two has been granted, so a repeat request skips the handler.
 * grantedFlags holds an OPENS_FLAG and EXPORTS_FLAG bitmask per package and is updated only after
 * the handler returns. The default handler calls native methods and reports itself unavailable.
 */
package com.torrenex.agent.base.util;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class Modules {

	/**
	 * Keyed by package name alone, so after one grant a later request for the same package with
	 * another class does not reach the handler.
	 */
	private static ConcurrentHashMap<String, Integer> grantedFlags = new ConcurrentHashMap<String, Integer>();
	private static final int OPENS_FLAG = 1;
	private static final int EXPORTS_FLAG = 1 << 1;
	private static volatile ModuleAccessHandler handler = new NativeModuleAccess();
	
	public static interface ModuleAccessHandler {
		void addOpens(Class to, String packageName);
		void addExports(Class to, String packageName);
		boolean isAccessible(Object module, ClassLoader from);
		boolean isAvailable();
		void addReads(Module source, Module target);
	}
	
	public static void setHandler(ModuleAccessHandler customHandler) {
		handler = customHandler;
	}
	
	public static void addOpens(Class to, String packageName) {
		// A handler that throws leaves the bit unset, so the next call tries again.
		int grantedFlags2 = getGrantedFlags(packageName);
		if ((grantedFlags2 & OPENS_FLAG) == 0) {
			handler.addOpens(to, packageName);
			grantedFlags.put(packageName, grantedFlags2 | OPENS_FLAG);
		}
	}

	public static void addExports(Class to, String packageName) {
		int grantedFlags2 = getGrantedFlags(packageName);
		if ((grantedFlags2 & EXPORTS_FLAG) == 0) {
			handler.addExports(to, packageName);
			grantedFlags.put(packageName, grantedFlags2 | EXPORTS_FLAG);
		}
	}

	private static int getGrantedFlags(String packageName) {
		Integer integer = grantedFlags.get(packageName);
		return integer == null ? 0 : integer.intValue();
	}
	
	public static boolean isAvailable() {
		return handler.isAvailable();
	}

	public static void addReads(Module source, Module target) {
		handler.addReads(source, target);
	}

	/**
	 * No handler provides an Unsafe of its own: UnsafeAccess opens jdk.internal.misc instead.
	 */
	public static boolean hasUnsafe() {
		return false;
	}

	/**
	 * Always null, consistent with hasUnsafe.
	 */
	public static AbstractUnsafe getUnsafe() {
		return null;
	}
	
	private static class NativeModuleAccess implements ModuleAccessHandler {

		@Override
		public void addOpens(Class to, String packageName) {
			addOpens0(to, packageName);
		}
		
		@Override
		public void addExports(Class to, String packageName) {
			addExports0(to, packageName);
		}
		
		/**
		 * isAccessible and isAvailable both return false, so Modules.isAvailable reports false
		 * while this default handler is installed.
		 */
		@Override
		public boolean isAccessible(Object module, ClassLoader from) {
			return false;
		}
		
		@Override
		public boolean isAvailable() {
			return false;
		}

		/**
		 * Opens java.lang natively, then adds the read edge through Module's own implementation.
		 */
		@Override
		public void addReads(Module source, Module target) {
			try {
				// The unqualified call resolves to this handler's own addOpens, so it goes
				// straight to the native method without touching the per-package record.
				addOpens(Module.class, "java.lang");
				Method implAddReads = Module.class.getDeclaredMethod("implAddReads", Module.class);
				implAddReads.setAccessible(true);
				implAddReads.invoke(source, target);
			} catch (ReflectiveOperationException e) {
				// Reflection failures surface as an unchecked IllegalStateException.
				throw new IllegalStateException(e);
			}
		}

	}

	private native static void addOpens0(Class to, String packageName);

	private native static void addExports0(Class to, String packageName);

}
