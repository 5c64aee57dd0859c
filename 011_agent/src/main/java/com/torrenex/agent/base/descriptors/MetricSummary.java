/*
 * Summarizes a probe's metric layout: event type, descriptor count, field count, a hidden flag and
 * a detail level. A summary is either read from a stream or taken from a ProbeDescriptor, and is
 * written back in the same five-field order. The static writeHeader methods emit that layout
 * directly from a ProbeDescriptor or a MetricSnapshot, or a default header for null, without
 * building a summary.
 */
package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.event.EventType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MetricSummary {
    private final EventType measurementType;
    private final int descriptorCount;
    private final int eventTypeCount;
    private final boolean annotated;
    private final DetailLevel level;

    public MetricSummary(DataInput in, int protoVersion) throws IOException {
        this.measurementType = EventType.fromCode(in.readInt());
        descriptorCount = in.readInt();
        eventTypeCount = in.readInt();
        // Streams older than version 32 lack the flag and those older than 67 lack the level, so
        // at version 40 the flag is read and the level is FULL.
        if (protoVersion >= 32) {
            annotated = in.readBoolean();
        } else {
            annotated = false;
        }
        if (protoVersion >= 67) {
            this.level = DetailLevel.fromCode(in.readInt());
        } else {
            this.level = DetailLevel.FULL;
        }
    }

    public MetricSummary(ProbeDescriptor mD) {
        this.measurementType = mD.getSettings().getEventType();
        this.descriptorCount = mD.getSettings().getDescriptors().size();
        this.eventTypeCount = mD.getFields().size();
        // The annotated flag mirrors the descriptor's hidden flag.
        this.annotated = mD.isHidden();
        this.level = mD.getSettings().getDetailLevel();
    }

    public boolean isAnnotated() {
        return annotated;
    }

    public EventType getMeasurementType() {
        return measurementType;
    }

    public int getDescriptorCount() {
        return descriptorCount;
    }

    public int getEventTypeCount() {
        return eventTypeCount;
    }

    public DetailLevel getLevel() {
        return level;
    }

    /**
     * Always writes all five fields, so only a reader at version 67 or later consumes all of them.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(measurementType.getCode());
        out.writeInt(descriptorCount);
        out.writeInt(eventTypeCount);
        out.writeBoolean(annotated);
        out.writeInt(level.getCode());
    }

    public static void writeHeader(ProbeDescriptor mD, DataOutput out) throws IOException {
        // A null descriptor writes DURATION_ONLY, zero counts, false and FULL, so the header keeps
        // the same length.
        if (mD == null) {
            out.writeInt(EventType.DURATION_ONLY.getCode());
            out.writeInt(0);
            out.writeInt(0);
            out.writeBoolean(false);
            out.writeInt(DetailLevel.FULL.getCode());
        } else {
            out.writeInt(mD.getSettings().getEventType().getCode());
            out.writeInt(mD.getSettings().getDescriptors().size());
            out.writeInt(mD.getFields().size());
            out.writeBoolean(mD.isHidden());
            out.writeInt(mD.getSettings().getDetailLevel().getCode());
        }
    }

    public static void writeHeader(MetricSnapshot mD, DataOutput out) throws IOException {
        if (mD == null) {
            out.writeInt(EventType.DURATION_ONLY.getCode());
            out.writeInt(0);
            out.writeInt(0);
            out.writeBoolean(false);
            out.writeInt(DetailLevel.FULL.getCode());
        } else {
            out.writeInt(mD.getEventType().getCode());
            out.writeInt(mD.getDescriptors().size());
            // The field count is always 0 and the flag always false for a snapshot.
            out.writeInt(0);
            out.writeBoolean(false);
            out.writeInt(mD.getDetailLevel().getCode());
        }
    }
}
