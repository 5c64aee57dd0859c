package com.torrenex.agent.base.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

/**
 * The Unsafe operations the agent uses, over sun.misc.Unsafe or jdk.internal.misc.Unsafe.
 */
public abstract class AbstractUnsafe {

	public abstract long getLong(Object o, long offset);

	public abstract void putLong(long address, long x);

	public abstract Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain);

	public abstract long objectFieldOffset(Field f);

	public abstract Object getObject(Object o, long offset);
}
