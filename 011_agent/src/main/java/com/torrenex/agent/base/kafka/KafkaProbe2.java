/*
 * Records Kafka producer sends as metrics nodes and events. wrapSend opens a phase on the thread's
 * backend and replaces the callback with an accessor context holding a new SendEventType and the
 * message; onSendComplete reads both back from that context, derives a topic, counts successes and
 * records the event. Per-thread ThreadState holds the backend, the stream-thread flag and one
 * reused KafkaPayload for user scripts. Configuration supplies the optional topic and description
 * scripts and the dropPayload flag, and fillTelemetryData drains the success count.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.callback.NamedObjectDescriber;
import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.ValueType;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.concurrent.atomic.LongAdder;

public class KafkaProbe2 extends AbstractProbe implements TelemetryFiller {

	/**
	 * Kind index passed to recordNodeWithKind: SEND_INDEX for sends that completed without an
	 * exception, CALLBACK_INDEX for sends that failed.
	 */
	private static final int SEND_INDEX = 0;
	private static final int CALLBACK_INDEX = 1;

	/**
	 * One ThreadState per thread, created on first access with this probe as its owner.
	 */
	private final ThreadLocal<ThreadState> threadState = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new ThreadState(this));
	
	private ValueDescriber topicFormatter;
	private NamedObjectDescriber payloadFormatter;
	/**
	 * Taken from the config's isRecordStreams; when true, sends on run-enabled threads are
	 * recorded instead of being skipped by checkSampling.
	 */
	private boolean dropPayload = false;
	/**
	 * Counts successful sends; reset when recording stops and drained on each telemetry fill.
	 */
	private final LongAdder recordCount = new LongAdder();
	
	public KafkaProbe2() {
		super(true);
	}

	public ThreadState currentThreadState() {
		return threadState.get();
	}
	
	@Override
	public ProbeDescriptor getMetaData() {
		ProbeDescriptor	d = ProbeDescriptor.create("Kafka").setHotspot(true).setCached(true).setLegacy(true);
		d.setSampled(true);
		d.setOptional(true);
		d.setMonotonic(true);
		d.addKeys(new String[] { "Event", "Error" });
		d.addField("Partition", ValueType.INT);
		d.addField("Key Size", ValueType.INT_COUNT);
		d.addField("Value Size", ValueType.INT_COUNT);
		d.addIntDescriptor("Events", MetricType.COUNT, 0, "ev", true);
		return d;
	}

	@Override
	public void setConfiguration(ClassNames data, ProbeState probeSettings, boolean forDefaultProfile) {
		super.setConfiguration(data, probeSettings, forDefaultProfile);
		// Only a KafkaProbeConfig2 carries the scripts and the flag; any other config type leaves
		// the previous values in place.
		if (data instanceof KafkaProbeConfig2) {
			KafkaProbeConfig2 cfg = (KafkaProbeConfig2) data;
			this.topicFormatter = cfg.getHotspotScript();
			this.payloadFormatter = cfg.getEventScript();
			this.dropPayload = cfg.isRecordStreams();
		}
	}

	@Override
	public void setRecording(boolean state, boolean forStart, boolean ignoreIfAlreadySet) {
		super.setRecording(state, forStart, ignoreIfAlreadySet);
		// Stopping recording discards successes not yet reported, so telemetry after a restart
		// starts from zero.
		if (!state) {
			recordCount.reset();
		}
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// Hooks the producer's doSend with its record and callback as enter parameters, the
		// agent's KafkaCallback.onCompletion with metadata and exception, and StreamThread.run
		// under the target name streamThread.
		return new InterceptionDefinition[] {
				new InterceptionDefinition("org/apache/kafka/clients/producer/KafkaProducer", "doSend", "(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;", 0x1800L).setScope(InstrumentedLibrary.KAFKA)
						.setTargetMethodName("doSend").setEnterParameterIndices(new int[] { 0, 1 }).setFilterIndex(1),
				new InterceptionDefinition("com/torrenex/agent/base/callee/KafkaCallback", "onCompletion", "(Lorg/apache/kafka/clients/producer/RecordMetadata;Ljava/lang/Exception;)V", 34359744512L).setTargetMethodName("onCompletion")
						.setScope(InstrumentedLibrary.KAFKA).setEnterParameterIndices(new int[] { 0, 1 }),
				new InterceptionDefinition("org.apache.kafka.streams.processor.internals.StreamThread", "run", "()V", 0x4000L).setTargetMethodName("streamThread") };
	}

	/**
	 * Fixes the current thread's flag directly, which also stops ThreadState from running its
	 * one-time stack check later.
	 */
	public void enableRecording() {
		currentThreadState().setRunEnabled(true);
	}

	public void disableRecording() {
		currentThreadState().setRunEnabled(false);
	}
	
	/**
	 * Returns the original callback when not recording, when the message is null, or when
	 * checkSampling skips the send; otherwise returns the accessor's context wrapping callback,
	 * event type and message, which onSendComplete later expects to receive.
	 */
	public Object wrapSend(KafkaAccessor accessor, Object message, Object callback) {
		if (recording && message != null) {
			ThreadState threadState = currentThreadState();
			// Threads that are not run-enabled are always recorded; checkSampling is only
			// consulted on run-enabled threads, thanks to short-circuiting.
			if (!threadState.isRunEnabled() || checkSampling()) {
				SendEventType eventType = new SendEventType();
				threadState.backend.beginPhase(eventType, 262144);
				eventType.reset();
				return accessor.createContext(callback, eventType, message);
			}
		}
		return callback;
	}

	/**
	 * With dropPayload set the send is recorded; otherwise it is skipped and the collector is told
	 * to annotate payloads instead.
	 */
	private boolean checkSampling() {
		if (dropPayload) {
			return true;
		} else {
			contextImpl.getCollector().setAnnotatePayloads(true);
			return false;
		}
	}

	/**
	 * The context must be the FrameDataWrapper made for this send. Nothing is recorded when
	 * recording is off, the payload or data is null, or no topic results. A success records the
	 * node, bumps recordCount and records a SEND_INDEX event; a failure only records a
	 * CALLBACK_INDEX event whose description ends in the exception text in parentheses, e.g. "
	 * (java.io.IOException: timeout)".
	 */
	public void onSendComplete(KafkaAccessor accessor, Object context, Object metadata, Object exception) {
		if (recording) {
			FrameDataWrapper wrapper = (FrameDataWrapper) context;
			SendEventType eventType = (SendEventType) wrapper.__ejt_getPayload();
			Object message = wrapper.__ejt_getData();
			if (eventType != null && message != null) {
				ThreadState threadState = currentThreadState();
				String topic = extractTopic(message, metadata, accessor, threadState);
				if (topic != null) {
					eventType.setPayloadByName(contextImpl, topic);
					if (exception == null) {
						contextImpl.recordNode(eventType);
						recordCount.increment();
						recordEvent(threadState, eventType, SEND_INDEX, topic, message, metadata, accessor, null);
					} else {
						recordEvent(threadState, eventType, CALLBACK_INDEX, topic, message, metadata, accessor, " (" + exception + ")");
					}
				}
			}
		}
	}

	/**
	 * A configured topic script gets the thread's KafkaPayload bound to message and metadata; if
	 * it throws, the error is printed only in user-script debug mode and the accessor's record
	 * name is used. A null returned by the script is passed on, which makes onSendComplete drop
	 * the send.
	 */
	private String extractTopic(Object message, Object metadata, KafkaAccessor accessor, ThreadState threadState) {
		if (topicFormatter != null) {
			try {
				return topicFormatter.describeValue(GlobalContextStore.getInstance(), threadState.payloadFor(message, metadata, accessor));
			} catch (Throwable th) {
				if (isDebugUserScripts()) {
					th.printStackTrace();
				}
			}
		}
		return accessor.getRecordName(message);
	}

	/**
	 * Does nothing unless event recording is on. Without a suffix or description script the event
	 * is recorded as is; otherwise the text comes from the script, or from the event type if the
	 * script is absent or throws, gets the suffix appended, and the event is recorded only when
	 * that text is non-null.
	 */
	private void recordEvent(ThreadState threadState, SendEventType eventType, int i, String topic, Object message, Object metadata, KafkaAccessor accessor, String suffix) {
		if (eventRecording) {
			RecordEvent event = contextImpl.recordNodeWithKind(threadState.backend, eventType, i, null);
			if (metadata != null) {
				event.setIntValueAt(0, accessor.getBatchSize(metadata));
				// Negative accessor results are clamped, so -1 is stored as 0; on failures
				// metadata may be null and the int slots stay unset.
				event.setIntValueAt(1, Math.max(accessor.getTimestampMillis(metadata), 0));
				event.setIntValueAt(2, Math.max(accessor.getRecordType(metadata), 0));
			}
			if (suffix != null || payloadFormatter != null) {
				String str = eventType.getDescription();
				if (payloadFormatter != null) {
					try {
						str = payloadFormatter.describeWithName(GlobalContextStore.getInstance(), threadState.payloadFor(message, metadata, accessor), topic);
					} catch (Throwable th) {
						if (isDebugUserScripts()) {
							th.printStackTrace();
						}						
					}
				}
				if (str != null) {
					if (suffix != null) {
						str += suffix;
					}
					event.setDescriptorObject(contextImpl, str);
					contextImpl.record(threadState.backend, event);
				}
			} else {
				contextImpl.record(threadState.backend, event);
			}
		}
	}
	
	/**
	 * Reports the successes since the last fill and restarts the count, so each success is
	 * reported once.
	 */
	@Override
	public void fillTelemetryData(ProbeContext pc, long[] data) {
		data[0] = recordCount.sumThenReset();
	}

	/**
	 * Metrics node created fresh for every wrapped send and carried in the context until
	 * completion.
	 */
	public static class SendEventType extends MetricsNode {

		public SendEventType() {
			super(ProbeEntry.NULL_ENTRY);
		}

		@Override
		public int getTypeCode() {
			return -0x30;
		}

	}

	public static class ThreadState extends AbstractProbe.BaseProbeState {

		private KafkaPayload payloadAccessor;
		/**
		 * Computed once per thread from the stack on first query unless setRunEnabled fixed it
		 * earlier; initialized guards that one-time check.
		 */
		private boolean runEnabled;
		private boolean initialized;

		public ThreadState(final AbstractProbe probe) {
			super(probe);
		}

		public boolean isRunEnabled() {
			initialize();
			return runEnabled;
		}

		/**
		 * Runs once per thread. Without a call tree, or with a disabled one, runEnabled stays false.
		 */
		private void initialize() {
			if (!initialized) {
				initialized = true;
				if (callTree != null && !callTree.isDisabled()) {
					// The result is kept for the thread's lifetime, so it reflects the stack at
					// the first query only.
					runEnabled = PlatformSupport.getPlatformHelper().hasFrame("org.apache.kafka.streams.processor.internals.StreamThread", "run");
				}
			}
		}

		public void setRunEnabled(boolean state) {
			runEnabled = state;
			initialized = true;
		}

		/**
		 * Reuses one KafkaPayload per thread and rebinds it on each call, so a payload handed to a
		 * script stays valid only until the next call on that thread.
		 */
		public KafkaPayload payloadFor(Object requestKey, Object recordValue, KafkaAccessor accessor) {
			if (payloadAccessor == null) {
				payloadAccessor = new KafkaPayload();
			}
			payloadAccessor.bind(requestKey, recordValue, accessor);
			return payloadAccessor;		
		}

	}

}
