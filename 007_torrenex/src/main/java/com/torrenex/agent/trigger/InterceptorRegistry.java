/*
 * Singleton hook that routes each intercepted call to the ActionDispatchers registered for its
 * class name, method name and signature. createTrigger and addTrigger collect registrations in a
 * pending map. commitPending swaps that map in as the active one read by beforeCall, onReturn and
 * onThrow, so a commit replaces the whole active set with only what was registered since the
 * previous commit. The first beforeCall after construction or clearInterceptors calls
 * TriggerManager.getConfig() once.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.appserver.DelegatingHook;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.ProbeContext;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.util.ConfigKeys;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class InterceptorRegistry extends DelegatingHook {
	private static InterceptorRegistry INSTANCE = new InterceptorRegistry();

	public static InterceptorRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Active map, volatile so that a map swapped in by commitPending or clearInterceptors is seen
	 * by the threads handling calls; each handler reads the field once per lookup.
	 */
	private volatile HashMap<MethodIdentifier, ActionDispatcher[]> entryInterceptors = new HashMap<MethodIdentifier, ActionDispatcher[]>();
	/**
	 * Built up by the registration calls and not consulted by call handling until it is committed.
	 */
	private HashMap<MethodIdentifier, ActionDispatcher[]> pendingInterceptors = new HashMap<MethodIdentifier, ActionDispatcher[]>();
	private boolean initialized = false;

	/**
	 * One reusable key per thread, overwritten with set before each lookup so that call handling
	 * allocates no key; this works because MethodIdentifier equality compares only its three
	 * strings.
	 */
	private ThreadLocal<MethodIdentifier> currentIdentifier = new ThreadLocal<MethodIdentifier>() {
		protected MethodIdentifier createIdentifier() {
			return new MethodIdentifier();
		}

		@Override
		protected MethodIdentifier initialValue() {
			return createIdentifier();
		}
	};

	private InterceptorRegistry() {
	}

	/**
	 * Drops both active and pending registrations and makes the next beforeCall load the
	 * configuration again.
	 */
	public void clearInterceptors() {
		entryInterceptors = new HashMap<MethodIdentifier, ActionDispatcher[]>();
		pendingInterceptors = new HashMap<MethodIdentifier, ActionDispatcher[]>();
		initialized = false;
	}

	@Override
	public InterceptionMethod[] openScope() {
		return null;
	}

	@Override
	public void beforeCall(ProbeContext context, Object thisObject, Class sourceClass,
			String className, String methodName, String signature, Object[] args) {
		if (!initialized) {
			TriggerManager.getConfig();
			initialized = true;
		}
		MethodIdentifier id = this.currentIdentifier.get();
		// set stores the names unchanged, so a match requires the class name to arrive in the
		// slash-separated form that the registration constructors produce.
		id.set(className, methodName, signature);
		final ActionDispatcher[] dispatchers = entryInterceptors.get(id);
		if (dispatchers != null) {
			for (ActionDispatcher dispatcher : dispatchers) {
				dispatcher.beforeCall(context, thisObject, sourceClass, className, methodName, signature, args);
			}
		}
	}

	@Override
	public void onReturn(ProbeContext context, Class sourceClass, String className, String methodName,
			String signature, Object returnResult) {
		MethodIdentifier id = this.currentIdentifier.get();
		id.set(className, methodName, signature);
		// Return and throw events look up the same key as beforeCall, so a dispatcher sees
		// matching entry and exit events as long as the active map is not swapped during the call.
		final ActionDispatcher[] dispatchers = entryInterceptors.get(id);
		if (dispatchers != null) {
			for (ActionDispatcher dispatcher : dispatchers) {
				dispatcher.onReturn(context, sourceClass, className, methodName, signature, returnResult);
			}
		}
	}

	@Override
	public void onThrow(ProbeContext context, Class sourceClass, String className, String methodName,
			String signature, Throwable throwable) {
		MethodIdentifier id = currentIdentifier.get();
		id.set(className, methodName, signature);
		final ActionDispatcher[] dispatchers = entryInterceptors.get(id);
		if (dispatchers != null) {
			for (ActionDispatcher dispatcher : dispatchers) {
				dispatcher.onThrow(context, sourceClass, className, methodName, signature, throwable);
			}
		}
	}

	/**
	 * Builds the trigger from config and appends its dispatcher to the pending list of each method
	 * under the required methods element.
	 */
	public Trigger createTrigger(ConfigNode config) throws IOException {
		MethodInterceptTrigger trigger = new MethodInterceptTrigger(config);
		Vector methodVector = ConfigKeys.findRequiredElement(config, "methods").getChildren();
		for (int i = 0; i < methodVector.size(); i++) {
			MethodIdentifier id = new MethodIdentifier((ConfigNode) methodVector.get(i));
			ActionDispatcher[] dispatchers = pendingInterceptors.get(id);
			if (dispatchers == null) {
				dispatchers = new ActionDispatcher[1];
				dispatchers[0] = trigger.getDispatcher();
			} else {
				final ActionDispatcher[] d = new ActionDispatcher[dispatchers.length + 1];
				System.arraycopy(dispatchers, 0, d, 0, dispatchers.length);
				d[dispatchers.length] = trigger.getDispatcher();
				dispatchers = d;
			}
			pendingInterceptors.put(id, dispatchers);
		}
		return trigger;
	}

	/**
	 * Registers one dispatcher wrapping the given probe for every identifier, using the same
	 * append scheme, and returns an enabled trigger that controls it.
	 */
	public Trigger addTrigger(Collection<MethodIdentifier> identifiers, boolean ignoreRecursive,
			CalleeProbe probe) throws IOException {
		ActionDispatcher handler = new ActionDispatcher(probe, ignoreRecursive);
		for (MethodIdentifier id : identifiers) {
			ActionDispatcher[] dispatchers = pendingInterceptors.get(id);
			if (dispatchers == null) {
				dispatchers = new ActionDispatcher[1];
				dispatchers[0] = handler;
			} else {
				final ActionDispatcher[] d = new ActionDispatcher[dispatchers.length + 1];
				System.arraycopy(dispatchers, 0, d, 0, dispatchers.length);
				d[dispatchers.length] = handler;
				dispatchers = d;
			}
			pendingInterceptors.put(id, dispatchers);
		}
		return new MethodInterceptTrigger(handler);
	}

	// makes the interceptors registered since the last commit the active ones
	public void commitPending() {
		// Once swapped in, the map is no longer changed by registration, because a new empty
		// pending map takes its place.
		entryInterceptors = pendingInterceptors;
		pendingInterceptors = new HashMap<MethodIdentifier, ActionDispatcher[]>();
	}

}
