package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Injected;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;

/** Implementations of the {@link Object} methods for {@link FrameDataWrapper} instances. */
@Injected
public class EjtWrapperSupport {
	/**
	 * Implements the {@link Object#equals(Object)} method.
	 * @param $this "this" object
	 * @param obj the object to check equality with
	 * @return true if this instance's '__ejt_getDelegate()' equals obj, or obj's '__ejt_getDelegate()' equals '__ejt_getDelegate()' of this
	 */
	public static boolean equals(final FrameDataWrapper $this, final Object obj) {
		if ($this == obj) {
			return true;
		}
		final Object t = $this.__ejt_getDelegate();
		// Two wrappers are equal when their delegates are equal, with two null delegates counting
		// as equal.
		if (obj instanceof FrameDataWrapper) {
			final Object o = ((FrameDataWrapper) obj).__ejt_getDelegate();
			if (t != null ? t.equals(o) : o == null) {
				return true;
			}
		} else if (t != null){
			// A wrapper equals its own unwrapped delegate; with a null delegate it equals no
			// unwrapped object.
			return t.equals(obj);
		}
		return false;
	}
	
	/**
	 * Implements the {@link Object#hashCode()} method.
	 * @param $this "this" object
	 * @return the value of '__ejt_getDelegate().hashCode()' or 0 if '__ejt_getDelegate()' is {@code null}
	 */
	public static int hashCode(final FrameDataWrapper $this) {
		final Object t = $this.__ejt_getDelegate();
		// Returning 0 for a null delegate keeps this consistent with equals, where two wrappers
		// with null delegates are equal.
		if (t != null) {
			return t.hashCode();
		}
		return 0;
	}
	
	/**
	 * Implements the {@link Object#toString()} method.
	 * @param $this "this" object
	 * @return the value of '__ejt_getDelegate().toString()' or 'ejt_wrapper' if '__ejt_getDelegate()' is {@code null}
	 */
	public static String toString(final FrameDataWrapper $this) {
		final Object t = $this.__ejt_getDelegate();
		if (t != null) {
			return t.toString();
		}
		return "ejt_wrapper";
	}
}
