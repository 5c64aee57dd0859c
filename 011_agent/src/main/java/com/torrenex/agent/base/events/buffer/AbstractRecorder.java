/*
 * Base for the object that stores a probe's data. ProbeContext creates a subclass reflectively and
 * forwards recording, id lookup, linking and state queries to the abstract methods here. All
 * behaviour beyond holding the target, the descriptor, the owning context and the per-index
 * descriptor arrays lives in subclasses.
 */
package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.ProbeRegistration;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.EventId;
import com.torrenex.agent.base.descriptors.NodeData;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.TelemetryDescriptor;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.interception.InterceptionRecorder;
import com.torrenex.agent.common.collections.IntMap;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractRecorder implements InterceptionRecorder {
    protected AbstractProbe2 target;
    protected ProbeDescriptor metaData;
    protected ProbeContext owner;
    /**
     * Descriptor arrays keyed by index, taken from the descriptor; the field stays null when there
     * is no descriptor or its map is null or empty, so subclasses need to test only for null.
     */
    protected IntMap<TelemetryDescriptor[]> trackedArrays;
    protected AbstractRecorder(AbstractProbe2 target, ProbeDescriptor metaData, ProbeContext owner) {
        this.target = target;
        this.metaData = metaData;
        this.owner = owner;
        if (metaData != null) {
            // only a non-empty map is kept
            if (metaData.getDescriptorsByIndex() != null) {
                if (!metaData.getDescriptorsByIndex().isEmpty()) {
                    trackedArrays = metaData.getDescriptorsByIndex();
                }
            }
        }
    }
    public abstract void recordNodeWithTime(ProbeBackend backend, MetricsNode node);
    public abstract void recordNodeDefault(ProbeBackend backend, MetricsNode node);
    public abstract void onEvent(@Nullable ProbeBackend backend, RecordEvent record, int extraCount);
    public abstract void markSkipped(Object obj);
    public abstract Object unwrapObject(Object obj);
    public abstract void recordNode(MetricsNode node);
    public abstract void recordAlloc(MetricsNode node);
    public abstract void recordFree(MetricsNode node);
    public abstract void recordWithCount(MetricsNode node, int count);
    public abstract void recordRelease(MetricsNode node);
    public abstract void recordDestroy(MetricsNode node);
    /**
     * ProbeContext sends every id lookup here, passing its own allowValue flag as the last
     * argument.
     */
    public abstract EventId lookupEntry(ProbeBackend backend, Object object, boolean create, boolean createIfMissing, boolean clearExistingValue);
    public abstract void linkEntry(Object key, Object value, boolean includeValues, boolean flag);
    public abstract boolean isRecording();
    public abstract boolean isMonitoringEnabled();
    public abstract ProbeRegistration createEventWriter();
    public abstract NodeData getNodeData();
    public abstract long getTimestamp();

    /**
     * The descriptor that events of this probe carry for a name.
     */
    public Object resolveDescriptor(String name) {
        // A static registry lookup, so the result does not depend on this recorder's target or
        // descriptor.
        return ProbeRegistry.getDescriptor(name);
    }
}
