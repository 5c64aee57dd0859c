package com.torrenex.agent.base.event;

import com.torrenex.agent.base.descriptors.MetricSummary;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.common.collections.NodeIndex;

import java.io.DataInput;
import java.io.IOException;

/**
 * An event attached to another event, written and read after it with the same layout. It keeps its
 * id and its values.
 */
public class SecondaryEvent extends BaseProbeEvent {
    private int id;
    private Object[] values = new Object[0];

    public SecondaryEvent(int type) {
        super(type);
    }

    public SecondaryEvent(DataInput in, NodeIndex nodeIndex, AdditionalDataPool additionalDataPool, MetricSummary ch, int version) throws IOException {
        super(in.readByte());
        readFields(in, nodeIndex, additionalDataPool, ch, version);
    }

    /**
     * An event whose descriptor is the jump marker stands for no call of its own.
     */
    public boolean isIgnored() {
        return descriptor == ProbeEntry.JUMP;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public Object valueAt(int i) {
        return i < values.length ? values[i] : null;
    }

    @Override
    public void setValueAt(int i, Object value) {
        if (i >= values.length) {
            values = java.util.Arrays.copyOf(values, i + 1);
        }
        values[i] = value;
    }
}
