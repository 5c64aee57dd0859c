/*
 * Reads duration events from a stream. read takes the type byte, create picks a concrete subclass
 * from the metric summary's annotation flag, measurement type and detail level, and readFields
 * fills it. Unlike the base class, this class keeps the id that readFields supplies.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.descriptors.DetailLevel;
import com.torrenex.agent.base.descriptors.MetricSummary;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.common.collections.NodeIndex;

import java.io.DataInput;
import java.io.IOException;

public class DurationEvent extends BaseProbeEvent {

    private int id;

    public static DurationEvent read(DataInput in, NodeIndex nodeIndex, AdditionalDataPool additionalDataPool, MetricSummary ch, int version) throws IOException {
        // The type byte must be consumed before readFields, which expects the stream to be
        // positioned at the descriptor index.
        DurationEvent event = create(in.readByte(), ch.isAnnotated(), ch.getMeasurementType(), ch.getLevel(), ch.getDescriptorCount());
        event.readFields(in, nodeIndex, additionalDataPool, ch, version);
        return event;
    }

    /**
     * Example: FLEXIBLE with level INT3 gives an Int3Event, and DURATION_ONLY with annotated true
     * gives the variant that stores secondary events. A FLEXIBLE level with no case falls through
     * to the exception, whose message names the measurement type, not the level.
     */
    private static DurationEvent create(int type, boolean annotated, EventType mt, DetailLevel level, int fields) {
        if (mt == EventType.DURATION_ONLY) {
            if (annotated) {
                return new SecondaryDurationEvent(type);
            } else {
                return new DurationEvent(type);
            }
        } else if (mt == EventType.THROUGHPUT) {
            return new ThroughputEvent(type);
        } else if (mt == EventType.FLEXIBLE) {
            switch (level) {
                case FULL : return new FullEvent(type, fields);
                case OBJECT1 : return new SingleObjectEvent(type);
                case INT3 : return new Int3Event(type);
                case INT1_OBJECT2 : return new Int1Object2Event(type);
                case INT2_OBJECT1 : return new Int2Object1Event(type);
                case OBJECT1_INT2 : return new Object1Int2Event(type);
            }
        }
        throw new IllegalArgumentException("unknown type " + mt);
    }

    DurationEvent(int type) {
        super(type);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}
