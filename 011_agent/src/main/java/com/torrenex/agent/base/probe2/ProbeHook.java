/*
 * Callback interface with a three-argument invoke that returns a value and a four-argument one
 * that returns nothing.
 */
package com.torrenex.agent.base.probe2;

public interface ProbeHook {
	Object invoke(Object p0, Object p1, Object p2);

	void invoke(Object p0, Object p1, Object p2, Object p3);
}
