/*
 * Keeps the per-thread payload state of a custom probe and hands finished payloads to the probe's
 * ProbeContext. init copies the config's telemetries and allocates the payload type, plus an
 * interception method type when interception is on and a tree type when the tree is on. Each
 * thread gets a ProbeState that counts nested entries and holds the payload started at the
 * outermost entry. The payload is recorded when an exit brings the depth back to the level stored
 * in enteredAt. Split entries push an id that the matching exit pops, so enters and exits must
 * pair up. The ProbeState constructor reads config, so init must run before any thread's state is
 * first created.
 */
package com.torrenex.agent.base.probe3;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.label.LabelledValue;
import com.torrenex.agent.base.api.probe.label.PayloadControl;
import com.torrenex.agent.base.probe2.ProbeFlags;
import com.torrenex.agent.base.probe2.ProbeRegistry2;
import com.torrenex.agent.base.probe2.custom.config.ProbeConfig;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.stack.ArrayAccumulator;

import org.jetbrains.annotations.Nullable;

@Keep
public class CustomProbe extends TelemetryProbe
{
	public final static boolean DEFAULT_ANNOTATE_CUSTOM_PAYLOADS = false;
	/**
	 * Mutable and static, so one setting applies to every custom probe; recordNonSplitPayload
	 * passes it to recordNodeWithHeap.
	 */
	public static boolean annotatePayloads = DEFAULT_ANNOTATE_CUSTOM_PAYLOADS;

	private ProbeConfig config;
	protected boolean payloadRecording;
	/**
	 * Kept equal to payloadRecording OR splitRecording; both setters recompute it, so the two can
	 * be set in either order.
	 */
	protected boolean payloadSplitRecording;
	protected boolean splitRecording;
	/**
	 * Stays 0 until init allocates a meta id for it.
	 */
	private int payloadType;
	/**
	 * Stays 0 unless the config enables the tree; recordNonSplitPayload passes it to
	 * recordWithSize.
	 */
	private int treeType;
	/**
	 * Stays 0 unless the config enables interception; it is passed to every enterInterception
	 * call.
	 */
	private int interceptionMethodType;

	/*
	 * PayloadControl implementations are stateful objects, so each thread
	 * gets its own instance for this probe.
	 */
	private ThreadLocal<CustomProbe.ProbeState> state;
	
	protected ProbeState createState()
	{
		return new ProbeState(this);
	}

	@Override
	public void setRecording(boolean payloadRecording, boolean stackRecording, boolean timingRecording)
	{
		super.setRecording(payloadRecording, stackRecording, timingRecording);
		this.payloadRecording = payloadRecording;
		payloadSplitRecording = payloadRecording | splitRecording;
	}

	public void setSplitRecording(boolean splitRecording)
	{
		this.splitRecording = splitRecording;
		payloadSplitRecording = payloadRecording | splitRecording;
	}

	public CustomProbe()
	{
		// The method reference lets a subclass that overrides createState supply its own
		// ProbeState.
		state = PlatformSupport.getPlatformHelper().createThreadLocal(this::createState);
	}

	public void init(ProbeConfig config)
	{
		this.config = config;
		getTelemetries().addAll(config.getTelemetries());
		if (config.isInterceptionEnabled())
		{
			// This resolves to the same-package ProbeRegistry, whose synchronized counter starts
			// at 1000.
			interceptionMethodType = ProbeRegistry.nextProbeId();
		}
		payloadType = ProbeRegistry2.allocateMetaId();
		if (config.isTreeEnabled())
		{
			treeType = ProbeFlags.allocateBit(payloadType);
		}
	}

	/**
	 * Return the probe state for the current thread.
	 * 
	 * @return thread-local state.
	 */
	protected ProbeState getState()
	{
		return state.get();
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods()
	{
		return config.getInterceptionMethods();
	}

	public static void handleCustomThrowable(Throwable t)
	{
		// Boolean.getBoolean reads a system property, so the trace is suppressed only when that
		// property is set to "true", ignoring case.
		if (!Boolean.getBoolean("jprofiler.ignoreCustomProbeExceptions"))
			t.printStackTrace();
	}

	/**
	 * Start a new payload on the outermost entry if payloads are recorded.
	 * 
	 * @return payload to record
	 */
	protected Payload startPayload(CustomProbe.ProbeState state)
	{
		Payload payload = null;
		if (state.enter())
		{
			if (payloadRecording)
			{
				payload = new Payload(payloadType);
				state.initPayload(payload);
			}
		}
		return payload;
	}

	/**
	 * Same as startPayload, but it creates an EventPayload, which can later store a control object
	 * and an event kind through setEventInfo.
	 */
	protected Payload startEventPayload(CustomProbe.ProbeState state)
	{
		Payload payload = null;
		if (state.enter())
		{
			if (payloadRecording)
			{
				payload = new Payload.EventPayload(payloadType);
				state.initPayload(payload);
			}
		}
		return payload;
	}

	@Override
	public ProbeDescriptor getMetaData()
	{
		return config.getMetaData();
	}

	public int getPayloadId()
	{
		return payloadType;
	}

	@Override
	@Nullable
	protected Class getProbeClass() throws ClassNotFoundException
	{
		return config.getProbeClass();
	}

	/**
	 * Per-thread payload state of a custom probe.
	 */
	@Keep
	public static class ProbeState implements PayloadControl
	{
		/**
		 * Captured when the state is created; the state is per thread, so this is the context of
		 * the owning thread.
		 */
		final ThreadContext threadManager;
		private final CustomProbe customProbe;
		private final ProbeContext context;

		/**
		 * Payload of the outermost entry, or null.
		 */
		private Payload payload;

		/**
		 * Current nesting depth of probe entries.
		 */
		private int enterCount;

		/**
		 * The value of enterCount at which the payload is taken on exit.
		 */
		private int enteredAt;

		/**
		 * Together with payloadReturn, decides through shouldCreatePayload whether createPayload
		 * reuses the current payload, and it also affects getOuterPayload.
		 */
		public boolean splitPayloadReturn;

		public boolean payloadReturn;

		/**
		 * Read only by getOuterPayload, where it withholds the payload at depth 1.
		 */
		public boolean countIncreasedOther;
		private final ArrayAccumulator splitStack;

		public ProbeState(CustomProbe customProbe)
		{
			threadManager = ThreadContext.currentContext();
			this.customProbe = customProbe;
			this.context = customProbe.contextImpl;
			if (customProbe.config.isInterceptionEnabled())
				splitStack = new ArrayAccumulator(3);
			else
				splitStack = null;
		}

		@Override
		public final void openControlObject(Object controlObject, final String name)
		{
			// Open events record the control object under a name; close events record it by object
			// alone. Both do nothing while the probe is not recording.
			if (isRecording())
			{
				ProbeContext ctx = context;
				RecordEvent record = ctx.recordNamed(threadManager, name, controlObject);
				ctx.record(threadManager, record);
			}
		}

		@Override
		public final void closeControlObject(final Object controlObject)
		{
			if (isRecording())
			{
				ProbeContext ctx = context;
				RecordEvent record = ctx.recordObject(threadManager, controlObject);
				ctx.record(threadManager, record);
			}
		}

		@Override
		public final boolean isRecording()
		{
			return customProbe.recording;
		}

		/**
		 * Shared object returned when no payload is created, so callers get a non-null value whose
		 * getters all return null.
		 */
		private static final LabelledValue UNRECORDED_PAYLOAD = new LabelledValue()
		{
			@Override
			public String getLabel()
			{
				return null;
			}

			@Override
			public Object getValue()
			{
				return null;
			}

			@Override
			public Enum<?> getKind()
			{
				return null;
			}
		};

		public final void enterSplitPayload(String payload)
		{
			// Only the outermost entry names the payload; nested split entries keep the existing
			// name.
			if (enterCount == 1)
				updatePayload(payload);
			enterSplitPayloadImpl(payload, this.payload);
		}

		@Override
		public void restartTiming()
		{
			if (payload != null)
			{
				threadManager.fillPayload(payload, true);
			}
		}

		@Override
		public void restartTimingAndLocation()
		{
			if (payload != null)
			{
				restartTiming();
				// Moves the point where the payload is taken to the current level. For example, at
				// depth 3 enteredAt becomes 2, so the payload is recorded when this depth-3 entry
				// exits instead of the outermost one.
				enteredAt = enterCount - 1;
			}
		}

		public final void enterSplitPayload(LabelledValue payload)
		{
			if (payload == null)
			{
				// Even with no payload, a 0 id is still pushed so the matching exit has something
				// to pop.
				resetPayload();
				enterSplitPayloadImpl(null, null);
			}
			else
			{
				// Only a Payload instance can carry timing; any other LabelledValue contributes
				// only its label.
				Payload p = payload instanceof Payload ? (Payload) payload : null;
				enterSplitPayloadImpl(payload.getLabel(), p);
			}
		}

		private void enterSplitPayloadImpl(String payload, Payload p)
		{
			// The id is non-zero only when a name is given and split recording is on. With an id,
			// the outermost entry that has a payload enters a payload interception, and every
			// other case enters a plain interception. Without an id, the outermost payload only
			// gets its timing filled.
			long id = pushSplitMethod(payload);
			if (id != 0)
			{
				if (enterCount == 1 && p != null)
					threadManager.enterPayloadInterception(id, customProbe.interceptionMethodType, p);
				else
					threadManager.enterInterception(id, customProbe.interceptionMethodType, true, false);
			}
			else
			{
				if (enterCount == 1 && p != null)
					threadManager.fillPayload(p, false);
			}
		}

		public final void enterSplit(String name)
		{
			long id = pushSplitMethod(name);
			if (id != 0)
			{
				threadManager.enterInterception(id, customProbe.interceptionMethodType, true, false);
			}
		}

		private long pushSplitMethod(String payload)
		{
			// 0 means no split node, but it is pushed anyway so every push is matched by a pop in
			// exitPayloadSplit or exitSplit.
			long id = payload != null && customProbe.splitRecording ? com.torrenex.agent.base.probe2.ProbeRegistry.getId(payload) : 0;
			splitStack.push(id);
			return id;
		}

		public final void exitPayloadSplit()
		{
			long id = splitStack.pop(0);
			// Always decrements the depth, so it must run even when the popped id is 0.
			Payload p = exitSplitPayload();
			if (id != 0)
			{
				// Only a payload that has a name is recorded. Otherwise the stored value for this
				// id is cleared.
				if (p != null && p.getPayload() != null)
				{
					threadManager.exitPayloadInterception(id, p);
					ProbeContext ctx = context;
					RecordEvent record = ctx.recordNodeWithKind(threadManager, p, p.getEventOrdinal(), p.getValue());
					ctx.getCollector().recordNodeWithTime(threadManager, p.copy());
					ctx.record(threadManager, record);
				}
				else
				{
					threadManager.storeValue(id, null);
				}
			}
			else
				recordNonSplitPayload(p);

		}

		/**
		 * Same depth bookkeeping as exitPayload, but the payload is returned to the caller instead
		 * of being recorded. At depth 0 it does nothing, so an extra exit cannot make the depth
		 * negative.
		 */
		private Payload exitSplitPayload()
		{
			Payload pld = null;
			if (enterCount > 0)
			{
				enterCount--;
				if (enterCount == enteredAt)
				{
					pld = payload;
					payload = null;
				}
			}
			return pld;
		}

		/**
		 * Discards the payload first, then pops the split id pushed by the matching enter.
		 */
		public final void exceptionPayloadSplit()
		{
			exceptionPayload();
			exitSplit();
		}

		public final void exitSplit()
		{
			long id = splitStack.pop(0);
			if (id != 0)
			{
				threadManager.storeValue(id, null);
			}
		}

		public final void updatePayload(String payload)
		{
			// null discards the payload and ends its control object; a non-null name renames the
			// payload only if one exists.
			if (payload == null)
			{
				resetPayload();
			}
			else
			{
				if (this.payload != null)
					this.payload.setPayloadByName(context, payload);
			}
		}

		public final void updatePayload(LabelledValue payload)
		{
			if (payload == null)
			{
				resetPayload();
			}
		}

		@Override
		public final LabelledValue createPayload(String payload, Object controlObject, Enum<?> eventType)
		{
			// Reuses the thread's current payload rather than allocating a new one. With
			// splitPayloadReturn set, at depth 2 shouldCreatePayload is false, so the caller gets
			// a NamedPayload carrying only the name; at depth 1 the current payload is filled and
			// returned.
			if (shouldCreatePayload())
			{
				if (payload == null)
				{
					resetPayload();
				}
				else
				{
					if (this.payload != null)
					{
						fillEventPayload(this.payload, controlObject, eventType);
						this.payload.setPayloadByName(context, payload);
						return this.payload;
					}
				}
			}
			else
			{
				if (splitPayloadReturn)
				{
					return new CustomProbe.NamedPayload(payload);
				}
			}
			return UNRECORDED_PAYLOAD;
		}

		private boolean shouldCreatePayload()
		{
			// payloadReturn allows any depth, while splitPayloadReturn allows only the outermost
			// entry.
			return payloadReturn || (splitPayloadReturn && enterCount == 1);
		}

		private void resetPayload()
		{
			if (payload != null)
			{
				// A control object already recorded for the payload is ended before the payload is
				// dropped.
				Object old = payload.getValue();
				if (old != null)
					context.endObject(threadManager, old);
				payload = null;
			}
		}

		@Override
		public LabelledValue createPayloadWithDeferredName(Object cntrlObj, Enum<?> eventType)
		{
			if (shouldCreatePayload())
			{
				if (payload != null)
				{
					fillEventPayload(payload, cntrlObj, eventType);
					return payload;
				}
			}
			return UNRECORDED_PAYLOAD;
		}

		private void fillEventPayload(Payload p, Object cntrlObj, Enum<?> eventType)
		{
			Object old = p.getValue();
			// The old control object is ended only when it is being replaced by a different one,
			// so passing the same object again keeps it open.
			if (old != null && old != cntrlObj)
				context.endObject(threadManager, old);

			p.setEventInfo(cntrlObj, eventType);
			if (cntrlObj != null)
				context.recordValue(threadManager, cntrlObj, Payload.ordinalOf(eventType), true);
		}

		@Override
		public LabelledValue getOuterPayload()
		{
			// Returns the payload only inside an entry. At depth 1 it is withheld when any of the
			// three flags is set: for example, with payloadReturn true it returns null at depth 1
			// and the payload at depth 2.
			if (payload != null && enterCount != 0 && (!(countIncreasedOther || splitPayloadReturn || payloadReturn) || enterCount != 1))
				return payload;
			return null;
		}

		public final void fillTiming(Payload p)
		{
			if (p != null)
			{
				if (payload != null)
				{
					// Fills p only while this thread also holds a current payload.
					threadManager.fillPayload(p, true);
				}
			}
		}

		public final boolean enter()
		{
			// Post-increment, so only the first entry from depth 0 returns true.
			return enterCount++ == 0;
		}

		public final void exitPayload()
		{
			if (enterCount > 0)
			{
				enterCount--;
				if (enterCount == enteredAt)
				{
					Payload p = payload;
					payload = null;
					recordNonSplitPayload(p);
				}
			}
		}

		private void recordNonSplitPayload(Payload p)
		{
			if (p != null && p.getPayload() != null)
			{
				// treeType is 0 when the config does not enable the tree.
				context.getCollector().recordWithSize(p, customProbe.treeType);
				ProbeContext ctx = context;
				RecordEvent record = ctx.recordNodeWithKind(threadManager, p, p.getEventOrdinal(), p.getValue());
				// The copy is recorded instead of p; for an EventPayload the copy is a plain
				// Payload without the control object.
				ctx.getCollector().recordNodeWithHeap(threadManager, p.copy(), annotatePayloads);
				ctx.record(threadManager, record);
			}
		}

		/**
		 * Leaves the depth as exitPayload does, but drops the payload without recording it and
		 * ends its control object.
		 */
		public final void exceptionPayload()
		{
			if (enterCount > 0)
			{
				enterCount--;
				if (enterCount == enteredAt)
				{
					Payload p = payload;
					payload = null;
					if (p != null)
					{
						Object old = p.getValue();
						if (old != null)
							context.endObject(threadManager, p.getValue());
					}
				}
			}
		}

		public void initPayload(Payload payload)
		{
			this.payload = payload;
			// Resetting to 0 undoes any earlier restartTimingAndLocation, so a new payload is
			// taken at the outermost exit.
			enteredAt = 0;
		}
	}

	/**
	 * Carries only a name; createPayload returns it for entries where no recorded payload is
	 * reused.
	 */
	public static final class NamedPayload implements LabelledValue
	{
		private final String name;

		public NamedPayload(String name)
		{
			this.name = name;
		}

		@Override
		public String getLabel()
		{
			return name;
		}

		@Override
		public Object getValue()
		{
			return null;
		}

		@Override
		public Enum<?> getKind()
		{
			return null;
		}
	}

}
