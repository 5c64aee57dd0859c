/*
 * Forwards each AbstractUnsafe call straight to a jdk.internal.misc.Unsafe instance, with
 * getObject served by its getReference. The constructor takes Object and casts it, so UnsafeAccess
 * can build this class reflectively through getConstructor(Object.class). An argument of any other
 * type throws ClassCastException.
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
public final class InternalUnsafe extends AbstractUnsafe {

	private final Unsafe delegate;

	public InternalUnsafe(Object delegate) {
		this.delegate = (Unsafe) delegate;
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

	@Override
	public Object getObject(Object o, long offset) {
		return delegate.getReference(o, offset);
	}

}
