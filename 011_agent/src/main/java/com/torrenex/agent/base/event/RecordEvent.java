/*
 * Builds events in memory. create picks the concrete subclass by annotation flag, measurement type
 * and detail level, just as the duration reader does. The descriptor can be set from a string, an
 * object or a call tree node, and the id is delegated to an EventId source.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.DetailLevel;
import com.torrenex.agent.base.descriptors.EventId;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.ProbeRegistry;

public class RecordEvent extends BaseProbeEvent {

    public static RecordEvent create(int type, boolean annotated, EventType mt, DetailLevel level, int fields) {
        if (mt == EventType.DURATION_ONLY) {
            if (annotated) {
                return new SecondaryRecordEvent(type);
            } else {
                return new RecordEvent(type);
            }
        } else if (mt == EventType.THROUGHPUT) {
            return new ThroughputRecordEvent(type);
        } else if (mt == EventType.FLEXIBLE) {
            switch (level) {
                case FULL : return new FullRecordEvent(type, fields);
                case OBJECT1 : return new SingleObjectRecordEvent(type);
                case INT3 : return new Int3RecordEvent(type);
                case INT1_OBJECT2 : return new Int1Object2RecordEvent(type);
                case INT2_OBJECT1 : return new Int2Object1RecordEvent(type);
                case OBJECT1_INT2 : return new Object1Int2RecordEvent(type);
            }
        }
        // Reached for an unknown measurement type and also for a FLEXIBLE level with no case
        // above.
        throw new IllegalArgumentException("unknown type " + mt);
    }

    private EventId idSource;

    public RecordEvent() {
    }

    /**
     * Sets the descriptor entry named by the object and resets duration to 0. The id source is
     * left unchanged.
     */
    public void setDescriptorObject(ProbeContext context, Object descriptor) {
        this.descriptor = ProbeRegistry.getDescriptor(descriptor);
        this.duration = 0;
    }

    public RecordEvent withDescriptorString(ProbeContext context, String descriptor) {
        withDescriptor(context, descriptor);
        // Duration is cleared after the descriptor is resolved, as in setDescriptorObject.
        this.duration = 0;
        return this;
    }

    public RecordEvent copyFrom(MetricsNode node) {
        this.descriptor = node.getPayload();
        this.callTreeId = node.getTreeId();
        // threadId is filled from the node's timestamp, and duration from its time of kind
        // KIND_WAIT.
        this.threadId = node.getTimestamp();
        this.startTime = node.getStartTime();
        this.duration = node.getTimeOfKind(MetricsNode.KIND_WAIT);
        return this;
    }

    public RecordEvent(int type) {
        super(type);
    }

    public EventId getIdSource() {
        return idSource;
    }

    public void setIdSource(EventId idSource) {
        this.idSource = idSource;
    }

    @Override
    public int getId() {
        // Without an id source the id is 0; setId from the base class stays a no-op, so ids come
        // only through setIdSource.
        return idSource == null ? 0 : idSource.getId();
    }

}
