package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.probe2.ProbeEntry;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A control object that a probe tracks (a file, a connection, a channel): its id, the start event
 * that describes it, the end event once it is closed, and per event key the number and the total
 * duration of its events.
 */
public class EventId implements MetricHandleProvider {
    private final int id;
    private final ProbeDescriptor descriptor;
    private RecordEvent startEvent;
    private RecordEvent endEvent;
    private int type;
    private int kind;
    private int level;
    private Object[] details;
    private int[] counts = new int[0];
    private long[] durations = new long[0];
    private long counter;
    private volatile boolean changed = true;
    private EventRecorder recorder;

    public EventId(int id, ProbeDescriptor descriptor) {
        this.id = id;
        this.descriptor = descriptor;
    }

    @Override
    public EventId getHandle() {
        return this;
    }

    @Override
    public int getValue() {
        return id;
    }

    public int getId() {
        return id;
    }

    /**
     * The description of the control object: the descriptor of its start event.
     */
    public Object getPath() {
        return startEvent == null ? null : startEvent.getDescriptor();
    }

    public Integer getPathId() {
        return id;
    }

    public RecordEvent getStartEvent() {
        return startEvent;
    }

    public void setStartEvent(RecordEvent startEvent) {
        this.startEvent = startEvent;
        changed = true;
    }

    public RecordEvent getEndEvent() {
        return endEvent;
    }

    public void setEndEvent(RecordEvent endEvent) {
        this.endEvent = endEvent;
        changed = true;
    }

    /**
     * An ended control object is not attached to its recorder again.
     */
    public boolean isDetached() {
        return endEvent != null;
    }

    public void attach(EventRecorder recorder) {
        this.recorder = recorder;
        changed = true;
    }

    /**
     * Control objects opened with a record level go into the snapshot batch instead of the spool
     * file when they end.
     */
    public boolean isBatched() {
        return level > 0;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setDetails(Object[] details) {
        this.details = details;
    }

    public Object[] getDetails() {
        return details;
    }

    /**
     * The event key of the object, e.g. which of the probe's object classes it is.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setKind(int kind) {
        this.kind = kind;
        changed = true;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Counts an event of the object under the event key at position.
     */
    public synchronized void addEvent(BaseProbeEvent event, int fieldCount, int position, int count, boolean includeDuration) {
        if (position >= counts.length) {
            counts = java.util.Arrays.copyOf(counts, position + 1);
            durations = java.util.Arrays.copyOf(durations, position + 1);
        }
        counts[position] += count;
        if (includeDuration) {
            durations[position] += event.getDuration();
        }
        changed = true;
    }

    public int getCount(int position) {
        return position < counts.length ? counts[position] : 0;
    }

    public void updateCounter(long counter, boolean includeDuration) {
        this.counter = counter;
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Hands the descriptors of the start and end events to the store, so that they are written with
     * the object.
     */
    public void registerEntries(RecordStore store) throws IOException {
        if (startEvent != null) {
            startEvent.accept(store);
        }
        if (endEvent != null) {
            endEvent.accept(store);
        }
    }

    /**
     * Layout: id, type, kind, start entry id and time, end time (or -1), the counter, then the count
     * and duration per event key. With poll, the object counts as unchanged afterwards.
     */
    public synchronized void write(DataOutputStream out, ProbeDescriptor descriptor, boolean poll) throws IOException {
        out.writeInt(id);
        out.writeInt(type);
        out.writeInt(kind);
        ProbeEntry entry = startEvent == null ? null : startEvent.getStack();
        out.writeInt(entry == null ? 0 : entry.getEntryId());
        out.writeLong(startEvent == null ? -1 : startEvent.getStartTime());
        out.writeLong(endEvent == null ? -1 : endEvent.getStartTime());
        out.writeLong(counter);
        out.writeInt(counts.length);
        for (int i = 0; i < counts.length; i++) {
            out.writeInt(counts[i]);
            out.writeLong(durations[i]);
        }
        if (poll) {
            changed = false;
        }
    }

    @Override
    public String toString() {
        return "EventId{" + id + ", " + getPath() + "}";
    }
}
