package com.torrenex.agent.base;

import com.torrenex.agent.base.callback.ContextCallback;
import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.util.Script;

/**
 * A compiled session script for the runScript action: its class file is handed to the session loader as
 * the front end's compiler would, and it marks that it ran.
 */
public class ScriptedContextCallback implements ContextCallback, Script {

	public static final String RAN_PROPERTY = "torrenex.test.scriptRan";

	@Override
	public void onContext(ContextStore contextStore) {
		System.setProperty(RAN_PROPERTY, "true");
	}
}
