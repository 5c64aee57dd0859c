package com.torrenex.agent.base.hook.reactive;

import com.torrenex.agent.base.hook.Agent;
import com.torrenex.agent.base.hook.CallContext;
import com.torrenex.agent.base.hook.proxy.ProxyFactory;
import com.torrenex.agent.base.hook.proxy.ProxyGenerator;
import com.torrenex.agent.base.hook.proxy.ProxyGenerator.Mode;

import org.jetbrains.annotations.NotNull;

/**
 * The proxy factory is built once. If loading fails or the class is not an interface, the factory
 * stays null and wrapping returns the object unchanged.
 */
public abstract class FlowableOnSubscribeWrapper {
	private final ProxyFactory flowableOnSubscribeFactory;
	
	public FlowableOnSubscribeWrapper() {
		ProxyFactory flowableOnSubscribeFactory0 = null;
		try {
			Class flowableOnSubscribeClass = loadFlowableOnSubscribeClass();
			if (flowableOnSubscribeClass.isInterface()) {
				flowableOnSubscribeFactory0 = ProxyGenerator.createFactory(flowableOnSubscribeClass, 
						"com/torrenex/agent/base/callee/JerseyFlowableOnSubscribe", 
						true, Mode.NONE, Mode.NONE, Mode.FINAL);
			}
		} catch (Throwable t) {
			Agent.logException(t);
		}
		flowableOnSubscribeFactory = flowableOnSubscribeFactory0;
	}
	
	@NotNull
	protected abstract Class loadFlowableOnSubscribeClass() throws ClassNotFoundException;

	public Object wrapFlowableOnSubscribe(Object flowableOnSubscribe, CallContext context) {
		if (flowableOnSubscribeFactory == null) {
			return flowableOnSubscribe;
		}
		return flowableOnSubscribeFactory.create(flowableOnSubscribe, context, null, 0);
	}

}
