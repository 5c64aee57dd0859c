/*
 * Presents one Kafka record to user scripts as a ModelCall, forwarding each getter to the bound
 * KafkaAccessor. Each thread's ProbeState rebinds one instance before each script call.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.probe.ModelCall;

public class RecordAccessor implements ModelCall {
    private Object record;
    private KafkaAccessor accessor;

    /**
     * Call before any getter; until then both fields are null.
     */
    public void bind(Object record, KafkaAccessor accessor) {
        this.record = record;
        this.accessor = accessor;
    }

    @Override
    public String getName() {
        return accessor.getTopic(record);
    }

    /**
     * The slots are reused: input and output tokens give the partition and offset, and status code
     * and latency give the key and value sizes.
     */
    @Override
    public int getInputTokens() {
        return accessor.getPartition(record);
    }

    @Override
    public int getOutputTokens() {
        return accessor.getOffset(record);
    }

    @Override
    public byte[] getHeader(String name) {
        return accessor.getHeaderBytes(record, name);
    }

    @Override
    public Object getRequest() {
        return accessor.getKey(record);
    }

    @Override
    public Object getResponse() {
        return accessor.getValue(record);
    }

    @Override
    public int getStatusCode() {
        return accessor.getKeySize(record);
    }

    @Override
    public int getLatencyMillis() {
        return accessor.getValueSize(record);
    }

    @Override
    public Object getError() {
        return record;
    }
}
