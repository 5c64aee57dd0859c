/*
 * Chooses two AbstractUnsafe implementations once, during class initialization, and holds them in
 * final static fields. internalUnsafe is a jdk.internal.misc.Unsafe wrapper, built only on a
 * modular runtime where Modules reports no Unsafe; unsafe serves raw memory and field access.
 * defineClass2 prefers internalUnsafe and falls back to unsafe, while the other access methods go
 * only through unsafe.
 */
package com.torrenex.agent.base.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import sun.misc.Unsafe;

/**
 * Selects the Unsafe implementation used for memory access and class definition.
 */
public class UnsafeAccess {

	private static final AbstractUnsafe internalUnsafe;
	private static final AbstractUnsafe unsafe;

	static {
		// Built first so it can serve as the fallback for unsafe below.
		AbstractUnsafe miscUnsafe = createInternalUnsafe();
		AbstractUnsafe myUnsafe = null;
		// On a non-modular runtime, or when the named system property is "true", sun.misc.Unsafe
		// is read reflectively. Otherwise the instance that Modules offers is used, if it has one.
		if (!JavaVersion.isModular() || Boolean.getBoolean("jprofiler.miscUnsafe")) {
			myUnsafe = createSunUnsafe();
		}
		else {
			if (Modules.hasUnsafe()) {
				myUnsafe = Modules.getUnsafe();
			}
		}
		// When neither source supplied one, unsafe becomes the internal wrapper. That wrapper is
		// null unless the runtime is modular and Modules has no Unsafe, and a null here makes the
		// access methods throw NullPointerException.
		if (myUnsafe == null) {
			myUnsafe = miscUnsafe;
		}
		internalUnsafe = miscUnsafe;
		unsafe = myUnsafe;
	}

	private static AbstractUnsafe createSunUnsafe() {
		try {
			// Any failure returns null; the stack trace is printed only on a non-modular runtime.
			Field theUnsafeField = Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafeField.setAccessible(true);
			return new SunUnsafe(theUnsafeField.get(null));
		}
		catch (Throwable t) {
			if (!JavaVersion.isModular()) {
				t.printStackTrace();
			}
			return null;
		}
	}

	private static AbstractUnsafe createInternalUnsafe() {
		// The package is opened before getUnsafe is invoked reflectively. The wrapper class is
		// loaded by name, so only the variant for the running version is linked: InternalUnsafe12
		// from major version 12 on, InternalUnsafe below that. Any exception is printed and yields
		// null.
		if (JavaVersion.isModular() && !Modules.hasUnsafe()) {
			try {
				Class clazz = Class.forName("jdk.internal.misc.Unsafe");
				Modules.addOpens(clazz, clazz.getPackage().getName());
				Object delegate = clazz.getMethod("getUnsafe").invoke(null);
				Class internalUnsafeClass = JavaVersion.majorVersion >= 12
						? Class.forName("com.torrenex.agent.base.util.InternalUnsafe12")
						: Class.forName("com.torrenex.agent.base.util.InternalUnsafe");
				return (AbstractUnsafe) internalUnsafeClass.getConstructor(Object.class).newInstance(delegate);

			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static void putLong2(long address, long x) {
		unsafe.putLong(address, x);
	}

	public static Class defineClass2(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
		// The replacement singleton is looked up reflectively on every such call. A missing class
		// or field, a denied access, or a value that is not a ClassLoader ends in
		// UnsupportedOperationException.
		if (loader == null && JavaVersion.isIbm() && !JavaVersion.isModular()) {
			// on IBM VMs without modules, a null loader is replaced by the IBM bootstrap class loader
			try {
				Class aClass = Class.forName("com.ibm.oti.vm.BootstrapClassLoader");
				Field singletonField = aClass.getDeclaredField("singleton");
				singletonField.setAccessible(true);
				Object ibmLoader = singletonField.get(null);
				if (ibmLoader instanceof ClassLoader) {
					loader = (ClassLoader) ibmLoader;
				}
				else {
					failIbmLoader();
				}
			}
			catch (NoSuchFieldException e) {
				failIbmLoader();
			}
			catch (ClassNotFoundException e) {
				failIbmLoader();
			}
			catch (IllegalAccessException e) {
				failIbmLoader();
			}
		}
		// internalUnsafe goes first because SunUnsafe.defineClass always throws.
		if (internalUnsafe != null) {
			return internalUnsafe.defineClass(name, b, off, len, loader, protectionDomain);
		}
		return unsafe.defineClass(name, b, off, len, loader, protectionDomain);
	}

	private static void failIbmLoader() {
		throw new UnsupportedOperationException("could not access IBM bootstrap class loader");
	}

	public static long objectFieldOffset2(Field f) {
		return unsafe.objectFieldOffset(f);
	}

	public static Object getObject2(Object o, long offset) {
		return unsafe.getObject(o, offset);
	}

	public static long getLong2(Object o, long offset) {
		return unsafe.getLong(o, offset);
	}

	/**
	 * Forwards memory and field access to sun.misc.Unsafe and refuses class definition.
	 */
	private static class SunUnsafe extends AbstractUnsafe {
		private final Unsafe unsafe;

		public SunUnsafe(Object unsafe) {
			this.unsafe = (Unsafe) unsafe;
		}

		@Override
		public void putLong(long address, long x) {
			unsafe.putLong(address, x);
		}

		@Override
		public Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
			// sun.misc.Unsafe lost defineClass in Java 11; classes are defined through
			// jdk.internal.misc.Unsafe there.
			throw new UnsupportedOperationException("sun.misc.Unsafe.defineClass");
		}

		@Override
		public long objectFieldOffset(Field f) {
			return unsafe.objectFieldOffset(f);
		}

		@Override
		public Object getObject(Object o, long offset) {
			return unsafe.getObject(o, offset);
		}

		@Override
		public long getLong(Object o, long offset) {
			return unsafe.getLong(o, offset);
		}
	}
}
