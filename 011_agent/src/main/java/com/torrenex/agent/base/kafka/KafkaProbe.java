/*
 * Turns Kafka sends and receives into timed probe events and sampled per-topic metrics. The
 * interception callbacks name each record by its topic or by the hotspot script and build a
 * KafkaEvent carrying partition, key size and value size. The event is then either timed as a
 * phase (onSend or onBatchSend, finished by onSendComplete or onReceiveComplete) or recorded at
 * once (onReceive). In-flight data lives in a per-thread ProbeState: the open event, the
 * sampled-metric handle, the batch of per-record events, and flags telling whether the thread is
 * inside a Spring listener consumer or a streams thread. setConfiguration and setRecording decide
 * whether events, split metrics or both are produced, and the Spring and other event counters feed
 * fillTelemetryData.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.callback.NamedObjectDescriber;
import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.ValueType;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.NotNull;

public class KafkaProbe extends AbstractProbe implements TelemetryFiller {
    /**
     * Event kinds stored in KafkaEvent.kind and passed to recordNodeWithKind; onSend passes the
     * literal 1, which equals KIND_SEND.
     */
    private static final int KIND_POLL = 0;
    private static final int KIND_SEND = 1;
    private static final int KIND_BATCH = 2;
    public static final String SPRING_EVENT_TYPE = "Spring";
    public static final String BATCHED_EVENT_TYPE = "Batched";
    public static final String EVENT_COUNT_METRIC = "Event count";
    public static final String SPRING_EVENTS_METRIC = "Spring events";
    public static final String OTHER_EVENTS_METRIC = "Other events";
    public static final String AVERAGE_LISTENER_TIME_METRIC = "Average listener execution time";
    public static final String EXECUTION_TIME_METRIC = "Execution time";
    public static final String KEY_SIZE_METRIC = "Key Size";
    public static final String VALUE_SIZE_METRIC = "Value Size";
    private static final String SPRING_CONSUMER_CLASS = "org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer";
    public static final String STREAM_THREAD_CLASS = "org.apache.kafka.streams.processor.internals.StreamThread";
    public static final String RUN_METHOD = "run";
    /**
     * Start value of the common-name search in onBatchSend, meaning that no named record has been
     * seen yet.
     */
    private static final String UNASSIGNED_NAME = "__jprofiler_unassigned_common_name";
    /**
     * Stored as topicName when the event script returns null; recordEvent then skips the detailed
     * event but still counts it.
     */
    private static final String UNRECORDED_EVENT_NAME = "__jprofiler_unrecorded_event";
    /**
     * Placeholder for an unnamed record in a batch, keeping one batch entry per record;
     * onReceiveComplete skips it by identity.
     */
    private static final KafkaProbe.KafkaEvent EMPTY_EVENT = new KafkaProbe.KafkaEvent("", null, -1, -1, -1, null);
    private final ThreadLocal<KafkaProbe.ProbeState> probeState;
    private ValueDescriber topicScript;
    private NamedObjectDescriber eventScript;
    private boolean splitEnabled;
    private RecordingMode splitType;
    private boolean streamsEnabled;
    /**
     * Derived in setConfiguration and setRecording; when true, sends open a sampled metric per
     * name even if probe recording is off.
     */
    private boolean splitRecording;
    /**
     * Reset when recording stops and drained by fillTelemetryData; LongAdder lets many threads add
     * concurrently without a shared lock.
     */
    private final LongAdder springEventCount;
    private final LongAdder otherEventCount;
    private final LongAdder executionTimeSum;

    public KafkaProbe() {
        super(true);
        // Each thread gets its own ProbeState, so the open event, timer handle and batch belong to
        // the thread that started the send.
        this.probeState = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new ProbeState(this));
        this.splitEnabled = true;
        this.splitType = KafkaProbeConfig.DEFAULT_SPLIT_TYPE;
        this.streamsEnabled = false;
        this.splitRecording = false;
        this.springEventCount = new LongAdder();
        this.otherEventCount = new LongAdder();
        this.executionTimeSum = new LongAdder();
    }

    public KafkaProbe.ProbeState getProbeState() {
        return probeState.get();
    }

    @Override
    public ProbeDescriptor getMetaData() {
        ProbeDescriptor descriptor = ProbeDescriptor.create("Kafka").setHotspot(true).setCached(true).setLegacy(true);
        // Field order matters: recordEvent writes partition, key size and value size at value
        // indexes 0, 1 and 2.
        descriptor.addKeys(new String[]{"Event", "Spring", "Batched"});
        descriptor.setExported(true);
        descriptor.addField("Partition", ValueType.INT);
        descriptor.addField("Key Size", ValueType.INT_COUNT);
        descriptor.addField("Value Size", ValueType.INT_COUNT);
        descriptor.addBooleanDescriptor("Event count", true, false);
        descriptor.addIntDescriptor("Spring events", MetricType.COUNT, 0, "se", true);
        descriptor.addIntDescriptor("Other events", MetricType.COUNT, 0, "oe", true);
        descriptor.addPlainDescriptor("Average listener execution time");
        descriptor.addIntDescriptor("Execution time", MetricType.DURATION, 0, "et", true);
        return descriptor;
    }

    @Override
    public void setConfiguration(ClassNames configuration, com.torrenex.agent.core.probe.ProbeState settings, boolean initial) {
        super.setConfiguration(configuration, settings, initial);
        // Split off gives no split metrics. ALWAYS records them even without probe recording. Any
        // other mode follows the current recording flag, which setRecording keeps updating in
        // PROBE_RECORDING mode.
        if ( configuration instanceof KafkaProbeConfig c ) {
            this.topicScript = c.getHotspotScript();
            this.eventScript = c.getEventScript();
            this.splitType = c.getSplitType();
            this.splitEnabled = c.isSplit();
            this.streamsEnabled = c.isRecordStreams();
            if ( this.splitEnabled ) {
                if ( this.splitType == RecordingMode.ALWAYS ) {
                    this.splitRecording = true;
                } else {
                    this.splitRecording = this.recording;
                }
            } else {
                this.splitRecording = false;
            }
        }

    }

    @Override
    public void setRecording(boolean recording, boolean fromProxy, boolean silent) {
        super.setRecording(recording, fromProxy, silent);
        if ( this.splitEnabled && this.splitType == RecordingMode.PROBE_RECORDING ) {
            this.splitRecording = recording;
        }

        // Clears the telemetry counters when recording stops, so a later session starts from zero.
        if ( !recording ) {
            this.springEventCount.reset();
            this.otherEventCount.reset();
            this.executionTimeSum.reset();
        }

    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Both KafkaConsumer.poll overloads, taking a Duration or a long, map to the same poll
        // handler. The run methods of StreamThread and the Spring ListenerConsumer map to
        // streamThread and springConsumer. The Spring listener invocations pass their first
        // parameter, the record or the records, to springSingle and springBatch.
        return new InterceptionDefinition[]{ (new InterceptionDefinition("org/apache/kafka/clients/consumer/KafkaConsumer", "poll", "(Ljava/time/Duration;)Lorg/apache/kafka/clients/consumer/ConsumerRecords;", 137438958592L)).setScope(InstrumentedLibrary.KAFKA).setTargetMethodName("poll"), (new InterceptionDefinition("org/apache/kafka/clients/consumer/KafkaConsumer", "poll", "(J)Lorg/apache/kafka/clients/consumer/ConsumerRecords;", 137438958592L)).setScope(InstrumentedLibrary.KAFKA).setTargetMethodName("poll"), (new InterceptionDefinition("org.apache.kafka.streams.processor.internals.StreamThread", "run", "()V", 16384L)).setTargetMethodName("streamThread"), (new InterceptionDefinition("org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer", "run", "()V", 16384L)).setTargetMethodName("springConsumer"), (new InterceptionDefinition("org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer", "doInvokeRecordListener", "(Lorg/apache/kafka/clients/consumer/ConsumerRecord;Ljava/util/Iterator;)Ljava/lang/RuntimeException;", 16640L)).setEnterParameterIndices(new int[]{0}).setScope(InstrumentedLibrary.KAFKA).setTargetMethodName("springSingle"), (new InterceptionDefinition("org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer", "doInvokeBatchListener", "(Lorg/apache/kafka/clients/consumer/ConsumerRecords;Ljava/util/List;)Ljava/lang/RuntimeException;", 16640L)).setEnterParameterIndices(new int[]{0}).setScope(InstrumentedLibrary.KAFKA).setTargetMethodName("springBatch") };
    }

    /**
     * Opens a timed send phase for one record, kept in state.event. With split recording it also
     * registers a sampled metric named "KAFKA: " plus the name, kept in state.timerHandle.
     * onSendComplete closes both, and a null name skips the record entirely.
     */
    public void onSend(KafkaAccessor accessor, Object context) {
        if ( this.recording || this.splitRecording ) {
            KafkaProbe.ProbeState state = this.getProbeState();
            String name = this.resolveName(context, accessor, state);
            if ( name != null ) {
                if ( this.recording ) {
                    KafkaProbe.KafkaEvent event = this.createEvent(state, accessor, context, name, 1);
                    state.backend.beginPhase(event, 1);
                    state.event = event;
                }

                if ( this.splitRecording ) {
                    state.timerHandle = state.backend.registerMetricSampled("KAFKA: " + name, 12, false, true);
                }
            }

        }
    }

    /**
     * Uses the hotspot script when configured, otherwise the topic. If the script throws, the
     * topic is used instead; if it returns null, that null is returned and callers skip the
     * record. Script failures are printed only when user-script debugging is enabled.
     */
    private String resolveName(Object context, KafkaAccessor accessor, KafkaProbe.ProbeState state) {
        if ( this.topicScript != null ) {
            try {
                return this.topicScript.describeValue(GlobalContextStore.getInstance(), state.bindRecord(context, accessor));
            } catch (Throwable t) {
                if ( isDebugUserScripts() ) {
                    t.printStackTrace();
                }
            }
        }

        return accessor.getTopic(context);
    }

    @NotNull
    private KafkaProbe.KafkaEvent createEvent(KafkaProbe.ProbeState state, KafkaAccessor accessor, Object context, String name, int kind) {
        Integer partition;
        int keySize;
        int valueSize;
        if ( this.eventRecording ) {
            partition = accessor.getPartition(context);
            keySize = accessor.getKeySize(context);
            valueSize = accessor.getValueSize(context);
        } else {
            partition = null;
            keySize = 0;
            valueSize = 0;
        }

        String eventTopicName = null;
        if ( this.eventScript != null ) {
            try {
                eventTopicName = this.eventScript.describeWithName(GlobalContextStore.getInstance(), state.bindRecord(context, accessor), name);
                if ( eventTopicName == null ) {
                    eventTopicName = "__jprofiler_unrecorded_event";
                }
            } catch (Throwable t) {
                if ( isDebugUserScripts() ) {
                    t.printStackTrace();
                }
            }
        }

        return new KafkaProbe.KafkaEvent(name, partition, keySize, valueSize, kind, eventTopicName);
    }

    /**
     * Finishes and records the phase opened by onSend, counting it as a Spring event. state.event
     * and the timer are cleared even when recording is off, so a phase begun before recording
     * stopped does not leak into the next send.
     */
    public void onSendComplete() {
        KafkaProbe.ProbeState state = this.getProbeState();
        if ( this.recording ) {
            KafkaProbe.KafkaEvent e0 = state.event;
            if ( e0 != null ) {
                ThreadContext.finishTiming(e0);
                this.contextImpl.recordNode(e0);
                this.recordEvent(state.backend, e0, true);
            }
        }

        state.event = null;
        long timer = state.timerHandle;
        // Zero means no metric was registered; the handle is zeroed before storing, so it is
        // closed only once.
        if ( timer != 0L ) {
            state.timerHandle = 0L;
            state.backend.storeValue(timer, null);
        }

    }

    /**
     * Opens one timed phase for a whole batch of records. With more than one record, every name is
     * resolved and, when recording, a per-record event is queued so that onReceiveComplete can
     * split the phase time among them. A single record gets its own phase instead, and an empty
     * batch does nothing.
     */
    public void onBatchSend(KafkaAccessor accessor, Object context) {
        boolean recording = this.recording;
        if ( recording || this.splitRecording ) {
            KafkaProbe.ProbeState state = this.getProbeState();
            int size = accessor.getSize(context);
            Iterable records = (Iterable)context;
            if ( size > 1 ) {
                List batch;
                if ( recording ) {
                    batch = state.getBatch();
                    // The list is reused per thread, so entries from an earlier call are dropped
                    // first.
                    batch.clear();
                } else {
                    batch = null;
                }

                // the sentinel is compared by identity; null means the records have different names
                String commonName = "__jprofiler_unassigned_common_name";
                int namedCount = 0;
                int unnamedCount = 0;

                for (Object r : records) {
                    String successorName = this.resolveName(r, accessor, state);
                    if ( successorName != null ) {
                        ++namedCount;
                        if ( recording ) {
                            batch.add(this.createEvent(state, accessor, r, successorName, KIND_BATCH));
                        }

                        // Example: names a, a, b move commonName from the sentinel to a, keep it
                        // at a, then set it to null, so the metric is named Batched records.
                        if ( commonName != null ) {
                            if ( commonName == "__jprofiler_unassigned_common_name" ) {
                                commonName = successorName;
                            } else if ( !commonName.equals(successorName) ) {
                                commonName = null;
                            }
                        }
                    } else {
                        ++unnamedCount;
                        if ( recording ) {
                            batch.add(EMPTY_EVENT);
                        }
                    }
                }

                // Nothing is opened when every record was skipped.
                if ( namedCount != 0 ) {
                    if ( recording ) {
                        // The batch event has a null topic and -1 sizes; it only collects the time
                        // that onReceiveComplete spreads over the queued events.
                        KafkaProbe.KafkaEvent batchEvent = new KafkaProbe.KafkaEvent(null, null, -1, -1, KIND_BATCH, null);
                        state.backend.beginPhase(batchEvent, 1);
                        state.event = batchEvent;
                    }

                    // The split metric is registered only when every record was named: under the
                    // common name if all names agree, otherwise under Batched records.
                    if ( unnamedCount == 0 && this.splitRecording ) {
                        state.timerHandle = state.backend.registerMetricSampled(commonName != null ? "KAFKA: " + commonName : "KAFKA: Batched records", 12, false, true);
                    }

                }
            } else if ( size == 1 ) {
                Object r = records.iterator().next();
                String successorName = this.resolveName(r, accessor, state);
                if ( successorName != null ) {
                    if ( recording ) {
                        // An empty batch makes onReceiveComplete record this event directly
                        // instead of splitting the phase.
                        state.clearBatch();
                        KafkaProbe.KafkaEvent singleEvent = this.createEvent(state, accessor, r, successorName, KIND_BATCH);
                        state.backend.beginPhase(singleEvent, 1);
                        state.event = singleEvent;
                    }

                    if ( this.splitRecording ) {
                        state.timerHandle = state.backend.registerMetricSampled("KAFKA: " + successorName, 12, false, true);
                    }
                }
            }

        }
    }

    /**
     * Closes the phase opened by onBatchSend, recording either the single event or each queued
     * per-record event, then releases the split metric.
     */
    public void onReceiveComplete() {
        KafkaProbe.ProbeState state = this.getProbeState();
        if ( this.recording ) {
            KafkaProbe.KafkaEvent e0 = state.event;
            if ( e0 != null ) {
                ThreadContext.finishTiming(e0);
                List batch = state.getBatch();
                // An empty batch means a single-record phase, which is recorded as is.
                if ( batch.isEmpty() ) {
                    this.contextImpl.recordNode(e0);
                    this.recordEvent(state.backend, e0, true);
                } else {
                    int batchSize = batch.size();
                    for (int i = 0; i < batchSize; ++i) {
                        KafkaProbe.KafkaEvent x = (KafkaProbe.KafkaEvent)batch.get(i);
                        if ( x != EMPTY_EVENT ) {
                            // Each named event gets e0 scaled by 1/batchSize, where batchSize
                            // counts placeholders too: a batch of four with one unnamed record
                            // gives three events a quarter each.
                            x.addScaled(e0, 1.0 / batchSize);
                            this.contextImpl.recordNode(x);
                            this.recordEvent(state.backend, x, true);
                        }
                    }

                    batch.clear();
                }
            }
        } else {
            // Without recording the batch is only cleared, so stale events never reach a later
            // session.
            state.clearBatch();
        }

        state.event = null;
        long timer = state.timerHandle;
        if ( timer != 0L ) {
            state.timerHandle = 0L;
            state.backend.storeValue(timer, null);
        }

    }

    /**
     * Setting a section also marks the flags resolved, so resolveFlags never overrides it with a
     * stack lookup.
     */
    public void enterPollSection() {
        this.getProbeState().setPollSection(true);
    }

    public void exitPollSection() {
        this.getProbeState().setPollSection(false);
    }

    public void enterRunSection() {
        this.getProbeState().setRunSection(true);
    }

    public void exitRunSection() {
        this.getProbeState().setRunSection(false);
    }

    /**
     * Records each named record of a polled batch at once as a non-Spring event, without a timed
     * phase. Tombstones are skipped, and so is everything when recording is off. Inside a Spring
     * listener consumer nothing is recorded; inside a streams thread records are recorded only
     * with streams recording on.
     */
    public void onReceive(Object context, KafkaAccessor accessor) {
        if ( this.recording && !accessor.isTombstone(context) ) {
            KafkaProbe.ProbeState state = this.getProbeState();
            if ( !state.isPollSection() && (!state.isRunSection() || this.isRecordingAllowed(state)) ) {
                Iterable records = (Iterable)context;

                for (Object r : records) {
                    String name = this.resolveName(r, accessor, state);
                    if ( name != null ) {
                        KafkaProbe.KafkaEvent event = this.createEvent(state, accessor, r, name, KIND_POLL);
                        ProbeRegistry.exitSite(this.contextImpl, event).reset();
                        this.contextImpl.recordNode(event);
                        this.recordEvent(state.backend, event, false);
                    }
                }

            }
        }
    }

    /**
     * When streams recording is off, this also marks the thread's call tree (if it has one) as excluded.
     */
    private boolean isRecordingAllowed(KafkaProbe.ProbeState state) {
        if ( this.streamsEnabled ) {
            return true;
        } else {
            if ( state.callTree != null ) {
                state.callTree.setExcluded(true);
            }
            return false;
        }
    }

    /**
     * Writes the detailed event only with event recording on and no unrecorded marker, but counts
     * every event. spring true bumps the Spring count and adds the event's KIND_WAIT time to the
     * execution-time sum; otherwise the other count grows.
     */
    private void recordEvent(ProbeBackend backend, KafkaProbe.KafkaEvent event, boolean spring) {
        // an event script that returned null marks the event with this sentinel, compared by identity
        if ( this.eventRecording && event.topicName != "__jprofiler_unrecorded_event" ) {
            RecordEvent e = this.contextImpl.recordNodeWithKind(backend, event, event.kind, null);
            e.setValueAt(0, event.partition);
            // Math.max clamps the -1 sizes of batch events to 0.
            e.setIntValueAt(1, Math.max(0, event.keySize));
            e.setIntValueAt(2, Math.max(0, event.valueSize));
            if ( event.topicName != null ) {
                e.withDescriptorString(this.contextImpl, event.topicName);
            }

            this.contextImpl.record(backend, e);
        }

        if ( spring ) {
            this.springEventCount.increment();
            this.executionTimeSum.add(event.getTimeOfKind(MetricsNode.KIND_WAIT));
        } else {
            this.otherEventCount.increment();
        }

    }

    @Override
    public void fillTelemetryData(ProbeContext data, long[] values) {
        long otherCount = this.otherEventCount.sumThenReset();
        long springCount = this.springEventCount.sumThenReset();
        long sumRoundtripTime = this.executionTimeSum.sumThenReset();
        values[0] = springCount;
        values[1] = otherCount;
        if ( springCount > 0L ) {
            values[2] = sumRoundtripTime / springCount;
        } else {
            values[2] = -9223372036854775808L;
        }

    }

    /**
     * Call-tree metrics node for one Kafka record or batch. The topic selects the descriptor
     * through ProbeRegistry, partition and sizes are null, 0 or -1 when not read, and topicName
     * holds the event-script result.
     */
    public static class KafkaEvent extends MetricsNode {
        final Integer partition;
        public final int kind;
        public final String topicName;
        final int keySize;
        final int valueSize;

        public KafkaEvent(String topic, Integer partition, int keySize, int valueSize, int kind, String name) {
            super(ProbeRegistry.getDescriptor((Object) topic));
            this.partition = partition;
            this.keySize = keySize;
            this.valueSize = valueSize;
            this.kind = kind;
            this.topicName = name;
        }

        @Override
        public int getTypeCode() {
            return -49;
        }
    }

    /**
     * State of one thread's Kafka activity, reached through the probe's thread-local, so its
     * fields are read and written without locking.
     */
    public static class ProbeState extends AbstractProbe.BaseProbeState {
        /**
         * Parallel arrays searched by findFrame; resolveFlags maps result 0 to pollSection and
         * result 1 to runSection.
         */
        private static final String[] KAFKA_CLASS_NAMES = new String[]{ "org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer", "org.apache.kafka.streams.processor.internals.StreamThread" };
        private static final String[] KAFKA_METHOD_NAMES = new String[]{ "run", "run" };
        /**
         * Phase opened by onSend or onBatchSend, or null when none is open.
         */
        public KafkaProbe.KafkaEvent event;
        /**
         * Sampled-metric handle, 0 when none is registered.
         */
        public long timerHandle;
        private boolean pollSection;
        private boolean runSection;
        private boolean flagsResolved;
        private List<KafkaProbe.KafkaEvent> batch;
        private RecordAccessor recordContext;

        public ProbeState(AbstractProbe probe) {
            super(probe);
        }

        public boolean isPollSection() {
            this.resolveFlags();
            return this.pollSection;
        }

        public boolean isRunSection() {
            this.resolveFlags();
            return this.runSection;
        }

        // determines lazily from the call stack whether the thread is inside a Spring consumer or a streams thread
        private void resolveFlags() {
            if ( !this.flagsResolved ) {
                this.flagsResolved = true;
                // While the backend is active the stack is not searched, and both flags keep their
                // false defaults.
                if ( !this.backend.isActive() ) {
                    int result = PlatformSupport.getPlatformHelper().findFrame(KAFKA_CLASS_NAMES, KAFKA_METHOD_NAMES);
                    this.pollSection = result == 0;
                    this.runSection = result == 1;
                }

            }
        }

        public void setPollSection(boolean pollSection) {
            this.pollSection = pollSection;
            this.flagsResolved = true;
        }

        public void setRunSection(boolean runSection) {
            this.runSection = runSection;
            this.flagsResolved = true;
        }

        /**
         * Returns the same RecordAccessor each time, rebound to the new record, so a script must
         * not keep it past the call.
         */
        public RecordAccessor bindRecord(Object context, KafkaAccessor accessor) {
            if ( this.recordContext == null ) {
                this.recordContext = new RecordAccessor();
            }

            this.recordContext.bind(context, accessor);
            return this.recordContext;
        }

        /**
         * Created lazily, since only threads that see batches need it.
         */
        public List<KafkaProbe.KafkaEvent> getBatch() {
            if ( this.batch == null ) {
                this.batch = new ArrayList<>();
            }

            return this.batch;
        }

        public void clearBatch() {
            if ( this.batch != null ) {
                this.batch.clear();
            }

        }
    }
}
