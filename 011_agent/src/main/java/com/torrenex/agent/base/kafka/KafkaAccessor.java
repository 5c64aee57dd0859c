/*
 * Reads Kafka records, record batches and their headers through Object-typed parameters. The probe
 * and RecordAccessor can therefore query topic, partition, offset, key, value, sizes and headers
 * without referring to Kafka client classes.
 */
package com.torrenex.agent.base.kafka;

public interface KafkaAccessor {
    /**
     * Internal-form class name, with slashes rather than dots.
     */
    String CALLBACK_CLASS_NAME = "com/torrenex/agent/base/callee/KafkaCallback";

    Object createContext(Object instance, Object batch, Object record);

    String getRecordName(Object record);

    byte[] getPayloadBytes(Object record, String entryEnd);

    Object getTopicObject(Object record);

    Object getHeaders(Object record);

    int getBatchSize(Object batch);

    int getTimestampMillis(Object record);

    int getRecordType(Object record);

    boolean isTombstone(Object record);

    int getSize(Object record);

    String getTopic(Object record);

    int getPartition(Object record);

    int getOffset(Object record);

    Object getKey(Object record);

    Object getValue(Object record);

    int getKeySize(Object record);

    int getValueSize(Object record);

    byte[] getHeaderBytes(Object record, String key);
}
