package com.torrenex.agent.base.util;

/**
 * From Java 12 on, jdk.internal.misc.Unsafe reads object fields with getReference.
 */
public abstract class AbstractUnsafe12 extends AbstractUnsafe {

	public abstract Object getReference(Object obj, long offset);

	@Override
	public Object getObject(Object o, long offset) {
		return getReference(o, offset);
	}
}
