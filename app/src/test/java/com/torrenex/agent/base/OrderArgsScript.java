package com.torrenex.agent.base;

import com.torrenex.agent.base.callback.ArgsDescriber;
import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.util.Script;

/**
 * A user script as the session's compiled scripts hold it: a class in the agent's base package with
 * the callback interface of its place.
 */
public class OrderArgsScript implements Script, ArgsDescriber {
	@Override
	public String describeArgs(ContextStore contextStore, Class<?> klass, Object startTimeOrThrowable, Object[] args) {
		contextStore.putLong("calls", contextStore.getLong("calls") + 1);
		return klass.getSimpleName() + " order " + args[0];
	}
}
