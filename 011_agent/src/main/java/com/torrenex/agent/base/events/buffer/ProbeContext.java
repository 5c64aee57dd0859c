package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistration;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.DetailLevel;
import com.torrenex.agent.base.descriptors.EventId;
import com.torrenex.agent.base.descriptors.MetricHandleProvider;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.core.probe.ProbeState;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Internal representation of a registered probe.
 */
public class ProbeContext extends AbstractProbe {
    /**
     * Equal to Integer.MAX_VALUE.
     */
    public static final int MAX_VALUE = 0x7fffffff;
    private final AbstractRecorder recorder;
    private final EventRecorder collector;
    private String name;
    private ProbeState enabledState = ProbeState.ENABLED;
    private boolean forceDisabled;
    private final ProbeDescriptor metaData;
    private final EventType frameSelection;
    private final boolean trackStack;
    private final int stackDepth;
    private final DetailLevel stackMode;
    private final int probeId;
    private final Map attributes = new HashMap();

    public ProbeContext(String name, Class<? extends AbstractRecorder> clazz, AbstractProbe2 target, int probeId, boolean forceDisabled) {
        this(name, clazz, target, probeId);
        this.forceDisabled = forceDisabled;
    }

    /**
     * The target is given this context before the recorder is built, and the recorder is then set
     * on the target. A null target leaves metaData null and the defaults below apply.
     */
    public ProbeContext(String name, Class<? extends AbstractRecorder> clazz, AbstractProbe2 target, int probeId) {
        super(target);
        this.name = name;
        this.probeId = probeId;
        if (target != null) {
            this.metaData = target.getMetaData();
            target.setContext(this);
        }
        else {
            this.metaData = null;
        }
        try {
            // The recorder class must declare exactly this constructor; any reflective failure is
            // rethrown as an unchecked RuntimeException, so construction fails.
            this.recorder = clazz.getConstructor(AbstractProbe2.class, ProbeDescriptor.class, int.class, ProbeContext.class).newInstance(target, getMetaData(), probeId, this);
            if (target != null) {
                target.setRecorder(recorder);
            }
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
        // A recorder that is itself an EventRecorder also serves as the collector; otherwise a
        // separate EventRecorder is created.
        if (EventRecorder.class.isAssignableFrom(clazz)) {
            this.collector  = (EventRecorder) recorder;
        }
        else {
            this.collector = new EventRecorder(target, getMetaData(), probeId, this);
        }
        if (metaData != null) {
            collector.setIncludeStack(metaData.isMonotonic());
            collector.setNoConsolidation(metaData.isRestricted());
            // The sample interval is only set when the descriptor gives an order; otherwise the
            // collector keeps its own default.
            if (metaData.getOrder() != null) {
                collector.setSampleInterval(metaData.getOrder().intValue());
            }
            collector.setHeapDumpEnabled(metaData.isThreadSafe());
            frameSelection = metaData.getSettings().getEventType();
            this.trackStack = metaData.isHidden();
            // The stack depth is the number of additional value fields.
            stackDepth = metaData.getSettings().getDescriptors().size();
            stackMode = metaData.getSettings().getDetailLevel();
        }
        else {
            frameSelection = EventType.DURATION_ONLY;
            trackStack = false;
            stackDepth = 0;
            stackMode = DetailLevel.FULL;
        }
    }

    @Override
    public String getTargetClassName(String prefix) {
        // An override from the target takes precedence; null falls back to the index-based callee
        // name.
        if (target != null) {
            String override = target.getOverrideTargetClassName(prefix);
            if (override != null) {
                return override;
            }
        }
        return super.getTargetClassName(prefix);
    }
    public String getName() {
        return name;
    }
    public ProbeRegistration getRecorderPart() {
        return recorder.createEventWriter();
    }
    public EventRecorder getCollector() {
        return collector;
    }
    public EventRecorder getRecorder() {
        return collector;
    }
    /**
     * UNCHANGED keeps the stored state, but the value is still passed to the target as given.
     */
    public void configure(ClassNames classNames, ProbeState enabled, boolean deep) {
        if (enabled != ProbeState.UNCHANGED) this.enabledState = enabled;
        if (target != null) {
            target.setConfiguration(classNames, enabled, deep);
        }
    }
    @Override
    public boolean isTargetClass(final String internalName) {
        return true;
    }
    public ProbeDescriptor getMetaData() {
        return metaData;
    }
    public int getProbeId() {
        return probeId;
    }
    /**
     * True if disabled at construction or configured DISABLED, whichever applies.
     */
    public boolean isForceDisabled() {
        return forceDisabled || enabledState == ProbeState.DISABLED;
    }
    @Override
    public int getIndex() {
        return getProbeId();
    }

    public void recordNode(MetricsNode node) {
        recordNode(null, node);
    }

    public void recordNode(ProbeBackend backend, MetricsNode node) {
        recorder.recordNodeWithTime(backend, node);
    }

    /**
     * Kind 1 lets the lookup create an event id and kind 2 lets it create one only if missing; all
     * other kinds only look up. A null object leaves the record without an id source.
     */
    private RecordEvent createRecord(ProbeBackend backend, int nodeKind, Object object) {
        RecordEvent r = newRecord(nodeKind);
        if (object != null) {
            r.setIdSource(lookupEvent(backend, object, nodeKind == 1, nodeKind == 2));
        }
        return r;
    }
    private RecordEvent newRecord(int nodeKind) {
        RecordEvent r;
        if(metaData == null) {
            r = new RecordEvent(nodeKind);
        } else {
            r = RecordEvent.create(nodeKind, trackStack, frameSelection, stackMode, stackDepth);
        }
        return r;
    }
    private RecordEvent createNodeRecord(ProbeBackend backend, int nodeKind, MetricsNode node, Object object) {
        return createRecord(backend, nodeKind, object).copyFrom(node);
    }

    public RecordEvent recordNodeWithKind(ProbeBackend backend, MetricsNode node, int kind, Object nodeIdSource) {
        // Kinds are offset by 10, e.g. kind 2 becomes record kind 12, so neither creation flag is
        // set.
        return createNodeRecord(backend, 10 + kind, node, nodeIdSource);
    }

    public RecordEvent recordNamed(ProbeBackend backend, String name, Object object) {
        return createRecord(backend, 1, object).withDescriptorString(this, name);
    }

    public RecordEvent recordNodeWithKind(MetricsNode node, int kind, Object nodeIdSource) {
        return recordNodeWithKind(null, node, kind, nodeIdSource);
    }

    public RecordEvent recordNamed(String msg, Object object) {
        return recordNamed(null, msg, object);
    }

    /**
     * Uses the given id directly, without a lookup.
     */
    public RecordEvent createEvent(String msg, EventId id) {
        RecordEvent r = newRecord(1).withDescriptorString(this, msg);
        r.setIdSource(id);
        return r;
    }

    public RecordEvent recordNamed(String msg) {
        return createRecord(null, 1, null).withDescriptorString(this, msg);
    }

    public RecordEvent recordCall(String target, Object source, int recordMode, Object[] args) {
        return recordCall(null, target, source, recordMode, args);
    }

    /**
     * Level and args are set on the id only when the lookup returns one; otherwise the record has
     * no id source.
     */
    public RecordEvent recordCall(ProbeBackend backend, String target, Object source, int recordMode, Object[] args) {
        RecordEvent r = newRecord(1);
        EventId idSource = null;
        if (source != null) {
            idSource = lookupEvent(backend, source, true, false);
            if (idSource != null) {
                r.setIdSource(idSource);
                idSource.setLevel(recordMode);
                idSource.setDetails(args);
            }
        }
        r.withDescriptorString(this, target);
        // the object's id is created here without a start event: this call is it, so that later
        // lookups of the object find what it was opened as
        if (idSource != null && idSource.getStartEvent() == null) {
            idSource.setStartEvent(r);
        }
        return r;
    }

    public RecordEvent recordObject(Object source) {
        return recordObject(null, source);
    }

    /**
     * Without an id the descriptor is a null string, not an object.
     */
    public RecordEvent recordObject(ProbeBackend backend, Object source) {
        RecordEvent r = newRecord(2);
        EventId id = lookupEvent(backend, source, false, true);
        if (id != null) {
            r.setIdSource(id);
            r.setDescriptorObject(this, id.getPath());
        }
        else {
            r.withDescriptorString(this, null);
        }
        return r;
    }
    /**
     * id must not be null, as its value is read directly.
     */
    public RecordEvent recordEvent(EventId id) {
        RecordEvent r = newRecord(2);
        r.setIdSource(id);
        r.setDescriptorObject(this, id.getPath());
        return r;
    }

    public RecordEvent recordNamedKind(String msg, int kind, Object nodeIdSource) {
        return recordNamedKind(null, msg, kind, nodeIdSource);
    }

    public RecordEvent recordNamedKind(ProbeBackend backend, String msg, int kind, Object nodeIdSource) {
        return createRecord(backend, 10 + kind, nodeIdSource).withDescriptorString(this, msg);
    }

    /**
     * Kind 3 is also what lookupValue sets for a negative index.
     */
    public void endObject(ProbeBackend backend, Object object) {
        EventId idSrc = lookupEvent(backend, object, false, false, false);
        if (idSrc != null) {
            idSrc.setKind(3);
        }
    }

    public void recordValue(ProbeBackend backend, Object object, int i) {
        recordValue(backend, object, i, false);
    }

    /**
     * Kinds set here use the same offset of 10 as recordNodeWithKind.
     */
    public void recordValue(ProbeBackend backend, Object object, int i, boolean isValue) {
        EventId idSrc = lookupEvent(backend, object, false, false, isValue);
        if (idSrc != null) {
            idSrc.setKind(i + 10);
        }
    }

    public String describeObject(Object object) {
        return describeObject(null, object);
    }

    public String describeObject(ProbeBackend backend, Object object) {
        if (object != null) {
            EventId idSrc = lookupEvent(backend, object, false, false, false);
            if (idSrc != null && idSrc.getPath() != null) {
                Object value = idSrc.getPath();
                return value != null ? value.toString() : null;
            }
        }
        return null;
    }

    public Object lookupValue(Object object, int i, boolean isValue) {
        return lookupValue(null, object, i, isValue);
    }

    /**
     * A non-negative i sets kind i+10 and a negative one sets 3; null object or missing id yields
     * null with no change.
     */
    public Object lookupValue(ProbeBackend backend, Object object, int i, boolean isValue) {
        if (object != null) {
            EventId idSrc = lookupEvent(backend, object, false, false, isValue);
            if (idSrc != null) {
                if (i > -1) {
                    idSrc.setKind(i + 10);
                }
                else {
                    idSrc.setKind(3);
                }
                return idSrc.getPath();
            }
        }
        return null;
    }

    /**
     * Defaults extraCount to 1.
     */
    public void record(@Nullable ProbeBackend backend, RecordEvent record) {
        record(backend, record, 1);
    }

    public void record(@Nullable ProbeBackend backend, RecordEvent record, int extraCount) {
        recorder.onEvent(backend, record, extraCount);
    }
    @Override
    public boolean isActive() {
        return recorder.isRecording();
    }
    public Map getAttributes() {
        return attributes;
    }
    public void linkObjects(Object object, Object source, boolean includeValues, boolean flag) {
        recorder.linkEntry(object, source, includeValues, flag);
    }
    public void markObject(Object ref) {
        recorder.markSkipped(ref);
    }
    public void enterNode(ProbeBackend backend, MetricsNode node) {
        recorder.recordNodeDefault(backend, node);
    }
    public boolean isInstrumentable() {
        return recorder.isMonitoringEnabled();
    }
    /**
     * Public lookups allow values by default; findEvent and the describe/end paths pass false.
     */
    public EventId lookupEvent(ProbeBackend backend, Object object, boolean create, boolean createIfMissing) {
        return lookupEvent(backend, object, create, createIfMissing, true);
    }
    public EventId findEvent(Object object) {
        return lookupEvent(null, object, false, false, false);
    }
    private EventId lookupEvent(ProbeBackend backend, Object object, boolean create, boolean createIfMissing, boolean allowValue) {
        return recorder.lookupEntry(backend, object, create, createIfMissing, allowValue);
    }
    public MetricHandleProvider getMetricHandle(Object key) {
        return collector.findEntry(key);
    }
    public ProbeState getEnabledState() {
        return enabledState;
    }

    public void markIgnored(Object object) {
        collector.markIgnored(object);
    }
    public void attachNode(MetricsNode node) {
        recorder.recordNode(node);
    }
    public void flushRecords() {
        collector.flushWriters();
    }
    public void resetState() {
        collector.reset();
    }
}
