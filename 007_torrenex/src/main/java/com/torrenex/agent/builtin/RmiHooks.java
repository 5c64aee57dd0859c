package com.torrenex.agent.builtin;

import com.torrenex.agent.core.InstrumentationHook;
import com.torrenex.agent.probes.RmiProbe;

/**
 * The RMI probe as the transaction recording uses it: an incoming call is a transaction through the
 * reference of its calling transaction (the tracker's idOfClass), and calls record no span of their own.
 */
public class RmiHooks {

	public static RmiProbe.CallListener createSettings() {
		return new RmiProbe.CallListener() {
			@Override
			public void onEnter(InstrumentationHook hook, RmiProbe.CallRecord record) {
			}

			@Override
			public void onExit(InstrumentationHook hook, RmiProbe.CallRecord record) {
			}
		};
	}
}
