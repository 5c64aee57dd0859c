package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collection.RecentQueue;

/**
 * Base of the library probes. A probe lists, as data, the methods that the agent instruments
 * ({@link #getInterceptionMethods()}); the calls injected into them reach the probe's public handler
 * methods through its callee class, whose static field {@code probe} holds the probe.
 */
public abstract class AbstractProbe extends AbstractProbe2 {

	/**
	 * Array shared with other probes; this probe writes only its own slot.
	 */
	protected boolean tracking;

	protected boolean[] possibleTracking;
	private int possibleTrackingIndex;

	protected AbstractProbe(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The methods to instrument; null or empty for none.
	 */
	public abstract InterceptionDefinition[] getInterceptionMethods();

	/**
	 * Sets remote tracking and the slot of the shared array that tells that tracking could apply. Returns
	 * this for chaining.
	 */
	public AbstractProbe tracking(boolean tracking, boolean[] possibleTracking, int possibleTrackingIndex) {
		this.tracking = tracking;
		this.possibleTracking = possibleTracking;
		this.possibleTrackingIndex = possibleTrackingIndex;
		return this;
	}

	protected boolean isRemoteTracking() {
		return enabled && tracking;
	}

	/**
	 * Marks this probe's slot as possible whenever the probe is enabled, then tells whether tracking is on.
	 */
	protected boolean isRemoteTrackingUpdatePossible() {
		if (enabled) {
			if (possibleTracking != null && possibleTrackingIndex < possibleTracking.length) {
				possibleTracking[possibleTrackingIndex] = true;
			}
			return tracking;
		}
		return false;
	}

	/**
	 * An error in a handler: reported, never thrown into the instrumented code.
	 */
	public void handleThrowable(Throwable t) {
		ProbeRegistry.handleThrowable(t);
	}

	/**
	 * The event creator for objects whose creation was not recorded; null for the recorder's default.
	 */
	public EventRecorder.EventCreator getOpenEventCreator() {
		return null;
	}

	/**
	 * Concatenates the arrays in argument order.
	 */
	public static InterceptionDefinition[] combine(InterceptionDefinition[]... parts) {
		int length = 0;
		for (InterceptionDefinition[] part : parts) {
			length += part.length;
		}
		InterceptionDefinition[] result = new InterceptionDefinition[length];
		int offset = 0;
		for (InterceptionDefinition[] part : parts) {
			System.arraycopy(part, 0, result, offset, part.length);
			offset += part.length;
		}
		return result;
	}

	/**
	 * Per-thread state of a probe: the thread's context, under the names the probes use for it.
	 */
	public static class BaseProbeState {
		public final ProbeBackend backend;
		public final ProbeBackend context;
		public final ThreadContext callTree;

		/**
		 * The backend is the one the provider gives the thread: the profiler's thread context, or the
		 * transaction recorder of the thread under the transaction agent (then there is no call tree).
		 */
		public BaseProbeState() {
			ProbeBackend current = ProviderRegistry.getCurrent();
			backend = context = current;
			callTree = current instanceof ThreadContext ? (ThreadContext) current : null;
		}

		public BaseProbeState(AbstractProbe probe) {
			this();
		}

		public RecentQueue<Object> getAttributes() {
			return null;
		}
	}

	/**
	 * Per-thread state that holds the node of the call in progress until its exit takes it.
	 */
	public static class StateHolder<T extends MetricsNode> extends BaseProbeState {
		public final ProbeBackend probe;
		public final ProbeBackend callStack;
		public final ProbeBackend threadContext;
		public T span;

		public StateHolder(AbstractProbe probe) {
			super(probe);
			this.probe = callStack = threadContext = backend;
		}

		/**
		 * True when no call is in progress on this thread.
		 */
		public boolean canRecord() {
			return span == null;
		}

		public boolean canStart() {
			return canRecord();
		}

		public boolean isAvailable() {
			return canRecord();
		}

		public void setPayload(T node) {
			span = node;
		}

		/**
		 * Returns the node of the call in progress and clears it.
		 */
		public T takeNode(AbstractProbe owner) {
			T node = span;
			span = null;
			return node;
		}

		public T takePayload(AbstractProbe owner) {
			return takeNode(owner);
		}

		public T takeEntry(AbstractProbe owner) {
			return takeNode(owner);
		}

		public void release(AbstractProbe owner) {
			span = null;
		}
	}

	/**
	 * A probe that instruments nothing, for a probe that can't be created.
	 */
	public static class NoopProbeState extends AbstractProbe {
		public NoopProbeState(boolean enabled) {
			super(enabled);
		}

		@Override
		public InterceptionDefinition[] getInterceptionMethods() {
			return new InterceptionDefinition[0];
		}
	}
}
