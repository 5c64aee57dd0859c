/*
 * Builds a proxy factory once per instance and uses it to wrap objects together with a trace
 * context. The constructor asks the subclass for a class through loadFlowableOnSubscribeClass and
 * creates the factory only when that class is an interface. Any failure is passed to
 * ProbeRegistry.handleThrowable and leaves no factory. After that, wrap either proxies the object
 * or returns it unchanged.
 */
package com.torrenex.agent.base.hook.reactive;

import com.torrenex.agent.base.apache5.intercept.ContextWrapper;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator.MethodAccess;

import org.jetbrains.annotations.NotNull;

public abstract class FlowableOnSubscribeWrapper implements ContextWrapper {
	private final ProxyFactory flowableOnSubscribeFactory;
	
	public FlowableOnSubscribeWrapper() {
		ProxyFactory flowableOnSubscribeFactory0 = null;
		try {
			// This runs inside the superclass constructor, so subclass fields are not yet set. An
			// implementation must not rely on them.
			Class flowableOnSubscribeClass = loadFlowableOnSubscribeClass();
			if (flowableOnSubscribeClass.isInterface()) {
				flowableOnSubscribeFactory0 = ProxyGenerator.createFactory(flowableOnSubscribeClass, 
						"com/torrenex/agent/base/callee/JerseyFlowableOnSubscribe", 
						true, MethodAccess.NONE, MethodAccess.NONE, MethodAccess.FINAL);
			}
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
		// The field stays null if the class is not an interface or if loading fails, and wrap then
		// passes objects through.
		flowableOnSubscribeFactory = flowableOnSubscribeFactory0;
	}
	
	@NotNull
	protected abstract Class loadFlowableOnSubscribeClass() throws ClassNotFoundException;

	@Override
	public Object wrap(Object flowableOnSubscribe, TraceNode context) {
		if (flowableOnSubscribeFactory == null) {
			return flowableOnSubscribe;
		}
		return flowableOnSubscribeFactory.create(flowableOnSubscribe, context, null, 0);
	}

}
