package com.torrenex.agent.base.callee;

import com.torrenex.agent.base.probe2.AbstractProbe;

/**
 * The shape of a callee class that the build generates for a probe id (here -901): injected code
 * reaches the probe through its static field.
 */
public class PM901Callee {
	public static AbstractProbe probe;
}
