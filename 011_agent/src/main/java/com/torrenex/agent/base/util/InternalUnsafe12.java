/*
 * Forwards each AbstractUnsafe12 call straight to a jdk.internal.misc.Unsafe instance,
 * getReference included. UnsafeAccess loads this class by name when the major Java version is 12
 * or later and builds it through getConstructor(Object.class). That is why the constructor takes
 * Object and casts it; an argument of any other type throws ClassCastException.
 */
package com.torrenex.agent.base.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import jdk.internal.misc.Unsafe;

/**
 * Implementation of AbstractUnsafe using jdk.internal.misc.Unsafe.
 * <p>
 * It is necessary to punch holes into module java.base for this in JDK 9.
 */
public final class InternalUnsafe12 extends AbstractUnsafe12 {

	private final Unsafe delegate;

	public InternalUnsafe12(Object unsafe) {
		delegate = (Unsafe) unsafe;
	}

	@Override
	public Object getReference(Object obj, long offset) {
		return delegate.getReference(obj, offset);
	}

	@Override
	public long getLong(Object o, long offset) {
		return delegate.getLong(o, offset);
	}

	@Override
	public void putLong(long address, long x) {
		delegate.putLong(address, x);
	}

	@Override
	public Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
		return delegate.defineClass(name, b, off, len, loader, protectionDomain);
	}

	@Override
	public long objectFieldOffset(Field f) {
		return delegate.objectFieldOffset(f);
	}

}
