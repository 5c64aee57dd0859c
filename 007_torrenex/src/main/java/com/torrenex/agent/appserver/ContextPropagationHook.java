/*
 * Carries a tracing session key across remote calls by writing it into outgoing message headers or
 * invocation context maps and reading it back on the receiving side. A per-thread InvocationState
 * holds the session opened by beginRemoteCall or injectContext until completeRemoteCall or
 * endRemoteCall takes it and flushes the scope. The same state holds the id parsed from an
 * incoming key until onReturn or onThrow tags it. Reflective accessors for the remote objects are
 * looked up on first use and cached in that state, and all reporting goes through the HookHandler
 * from DelegatingHook.
 */
package com.torrenex.agent.appserver;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.telemetry.model.ReferenceId;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.core.util.reflect.FieldRef;
import com.torrenex.agent.core.util.reflect.MethodRef;
import com.torrenex.agent.core.util.reflect.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;

/**
 * Advice to infuse context propagation.
 */
public class ContextPropagationHook extends DelegatingHook {

	public static final String requestKey = "__ejt.pcs";

	/**
	 * Per-thread record of one remote call: the outgoing session, the pending incoming id, the
	 * suppression flag and cached reflective accessors.
	 */
	private static class InvocationState {

		/**
		 * Session opened for an outgoing call; while it is null, injectAbbrev writes nothing and
		 * onIncomingArgs may record an incoming id.
		 */
		public ProbeControl.TimedReference context;

		/**
		 * Id resolved from an incoming key and waiting to be tagged; zero means none, which is the
		 * value flushPending checks for.
		 */
		public long pendingId;

		/**
		 * Set by suppress and cleared by unsuppress; while true, beginRemoteCall opens no session.
		 */
		private boolean suppressed;

		/**
		 * Each accessor is looked up for the class of the first object seen on this thread and
		 * then reused without checking that class again.
		 */
		private MethodRef contextDataAccessor;

		private MethodRef abbrevsAccessor;

		private MethodRef addAbbrevAccessor;

		private MethodRef abbrevsListAccessor;

		private FieldRef abbrevsFieldAccessor;

		/**
		 * Returns the session and clears it, so a second end call on the same thread gets null and
		 * does not flush twice.
		 */
		public ProbeControl.TimedReference takeContext() {
			final var current = context;
			context = null;
			return current;
		}

		public long takePendingId() {
			long current = pendingId;
			pendingId = 0;
			return current;
		}

	}

	private static final String responseKey = "__ejt.rcs";

	/**
	 * initialValue gives each thread its own state, so sessions and pending ids of concurrent
	 * calls on different threads stay apart.
	 */
	private ThreadLocal<InvocationState> state = new ThreadLocal() {

		protected InvocationState createState() {
			return new InvocationState();
		}

		@Override
		protected Object initialValue() {
			return createState();
		}

	};

	private final String abbrevPrefix;

	/**
	 * The prefix is used both to start header entries and as the map key in context data.
	 */
	public ContextPropagationHook(final String abbrevPrefix) {
		this.abbrevPrefix = abbrevPrefix;
	}

	public ContextPropagationHook() {
		// Without an argument the prefix is responseKey.
		this.abbrevPrefix = responseKey;
	}

	private InvocationState currentState() {
		return state.get();
	}

	public void suppress(final Class type, final Object target) {
		currentState().suppressed = true;
	}

	public void unsuppress(final Class type) {
		currentState().suppressed = false;
	}

	/**
	 * Appends the prefix plus the open session's key to the receiver's header list, reached
	 * through getAbbrevs and then addAbbrev. Nothing is written when the hook is inactive, no
	 * session is open, the receiver is null, or either method is missing. Example: with prefix p
	 * and session key k the added entry is p followed by k.
	 */
	public void injectAbbrev(final Class type, final Object target, final Object receiver)
			throws InvocationTargetException, IllegalAccessException {
		if (isActive()) {
			InvocationState invocation = currentState();
			final ProbeControl.TimedReference context = invocation.context;
			if (context != null && receiver != null) {
				if (invocation.abbrevsAccessor == null) {
					invocation.abbrevsAccessor = Reflection.methodRef(receiver.getClass(),
							"getAbbrevs");
				}
				// A lookup that found no method stays cached with a null method, so later calls
				// skip without looking again.
				if (invocation.abbrevsAccessor.method != null) {
					Object abbrevs = invocation.abbrevsAccessor.method.invoke(receiver);
					if (abbrevs != null) {
						if (invocation.addAbbrevAccessor == null) {
							invocation.addAbbrevAccessor = Reflection.methodRef(abbrevs.getClass(),
									"addAbbrev", Object.class);
						}
						if (invocation.addAbbrevAccessor.method != null) {
							invocation.addAbbrevAccessor.method.invoke(abbrevs, abbrevPrefix + context.key());
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the abbrevs field of the object returned by getAbbrevs and parses the first String
	 * entry that starts with the prefix, with the prefix stripped. Returns null if the target is
	 * null, any step finds nothing, or no entry matches.
	 */
	private ReferenceId extractAbbrev(final InvocationState invocation, final Object target)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
		if (target != null) {
			if (invocation.abbrevsListAccessor == null) {
				invocation.abbrevsListAccessor = Reflection.methodRef(target.getClass(),
						"getAbbrevs");
			}
			if (invocation.abbrevsListAccessor.method != null) {
				final var abbrevs = invocation.abbrevsListAccessor.method.invoke(target);
				if (abbrevs == null) {
					return null;
				}
				if (invocation.abbrevsFieldAccessor == null) {
					invocation.abbrevsFieldAccessor = Reflection.fieldRef(abbrevs.getClass(), "abbrevs");
				}
				if (invocation.abbrevsFieldAccessor.field != null) {
					final var values = invocation.abbrevsFieldAccessor.field.get(abbrevs);
					if (values instanceof Collection) {
						for (final var value : (Collection) values) {
							if (value instanceof String) {
								final var abbrev = (String) value;
								if (abbrev.startsWith(abbrevPrefix)) {
									return ReferenceId.parse(abbrev.substring(abbrevPrefix.length()));
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Receiving side of injectAbbrev: a key found in the incoming headers becomes a pending id
	 * that onReturn or onThrow will tag.
	 */
	public void applyIncomingAbbrev(final Class type, final Object target, final Object receiver)
			throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NoSuchFieldException {
		if (isActive()) {
			final InvocationState invocation = currentState();
			final ReferenceId id = extractAbbrev(invocation, receiver);
			if (id != null) {
				invocation.pendingId = getDebugger().openScope().idOfClass(id);
			}
		}
	}

	public void onReturn(final Class type) {
		flushPending();
	}

	/**
	 * Reads a String stored under the prefix in a Map passed as the last argument, the form
	 * injectContext writes. No id is recorded when this thread already holds a session.
	 */
	public void onIncomingArgs(final Class type, final Object target, final Object[] args)
			throws InvocationTargetException, IllegalAccessException {
		if (isActive()) {
			if (args != null && args.length > 0 && args[args.length - 1] instanceof java.util.Map) {
				Object value = ((java.util.Map) args[args.length - 1]).get(abbrevPrefix);
				if (value instanceof String) {
					final ReferenceId id = ReferenceId.parse((String) value);
					InvocationState invocation = currentState();
					if (id != null && invocation.context == null) {
						invocation.pendingId = getDebugger().openScope().idOfClass(id);
					}
				}
			}
		}
	}

	/**
	 * The pending id is also tagged on a thrown exit, so it does not carry over to the next call
	 * on the thread.
	 */
	public void onThrow(final Class type) {
		flushPending();
	}

	/**
	 * Opens a session named after the type and processInvocation and stores its key in the
	 * receiver's getContextData map under the prefix. The session stays in the state until
	 * completeRemoteCall.
	 */
	public void injectContext(final Class type, final Object target, final Object receiver)
			throws InvocationTargetException, IllegalAccessException {
		if (isActive()) {
			final InvocationState invocation = currentState();
			if (invocation.contextDataAccessor == null && receiver != null) {
				invocation.contextDataAccessor = Reflection.methodRef(receiver.getClass(), "getContextData");
			}
			// The ref is still null when the first call came with a null receiver, since no lookup
			// was made then.
			if (invocation.contextDataAccessor != null && invocation.contextDataAccessor.method != null) {
				final java.util.Map data = (Map) invocation.contextDataAccessor.method.invoke(receiver);
				if (data != null) {
					final ProbeControl.TimedReference context = getDebugger().openScope().openSession(type.getName(),
							"processInvocation");
					invocation.context = context;
					data.put(abbrevPrefix, context.key());
				}
			}
		}
	}

	public void completeRemoteCall(final Class type) {
		if (currentState().takeContext() != null) {
			getDebugger().openScope().flush();
		}
	}

	/**
	 * Opens a session named after the type and method unless this thread is suppressed, replacing
	 * any session still held.
	 */
	public void beginRemoteCall(final String methodName, final Class type, final Object target) {
		if (isActive()) {
			final InvocationState invocation = currentState();
			if (!invocation.suppressed) {
				invocation.context = getDebugger().openScope().openSession(type.getName(), methodName);
			}
		}
	}

	public void endRemoteCall(final String methodName, final Class type) {
		if (currentState().takeContext() != null) {
			getDebugger().openScope().flush();
		}
	}

	/**
	 * Takes and clears the pending id and tags it with null; zero means nothing is pending.
	 */
	private void flushPending() {
		final long targetPendingId = currentState().takePendingId();
		if (targetPendingId != 0) {
			getDebugger().openScope().tagObject(targetPendingId, null);
		}
	}

	/**
	 * Lists the intercepted methods with the advice name each one maps to; the integer and
	 * argument-index values are handed to BytecodeHook as given.
	 */
	@Override
	public InterceptionMethod[] openScope() {
		return new InterceptionMethod[] {
				new BytecodeHook("weblogic/rjvm/MsgAbbrevJVMConnection", "writeMsgAbbrevs",
						"(Lweblogic/rjvm/MsgAbbrevOutputStream;)V", 6144).withMethod("wlWriteMsgAbbrevs")
								.withArgs(new int[] { 0 }),
				new BytecodeHook("weblogic/rjvm/BasicOutboundRequest", "sendOneWay", "()V",
						16640).withMethod("client_sendOneWay"),
				new BytecodeHook("weblogic/rjvm/BasicOutboundRequest", "sendReceive", null,
						16640).withMethod("client_sendReceive"),
				new BytecodeHook("weblogic/rjvm/BasicOutboundRequest", "sendAsync", null,
						16640).withMethod("client_sendAsync"),
				new BytecodeHook("weblogic/rmi/internal/BasicServerRef", "invoke",
						"(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
						16640).withMethod("wlServer").withArgs(new int[] { 1 }),
				new BytecodeHook("weblogic/rmi/internal/ActivatableServerRef", "invoke",
						"(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
						16640).withMethod("wlServer").withArgs(new int[] { 1 }),
				new BytecodeHook("weblogic/rmi/internal/activation/ActivatableServerRef", "invoke",
						"(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
						16640).withMethod("wlServer").withArgs(new int[] { 1 }),
				new BytecodeHook("weblogic.jndi.internal.WLContextImpl", "lookup",
						"(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;",
						16640).withMethod("wlLookup"),
				new BytecodeHook("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver", "processInvocation",
						"(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
						16640).withMethod("jbClient").withArgs(new int[] { 0 }),
				new BytecodeHook("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler",
						"invokeMethod", null, 16640).withMethod("jbServer")
								.withDefaults() };
	}

}
