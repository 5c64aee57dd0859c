package com.torrenex.agent.base.callee.context.kafka;

import com.torrenex.agent.base.kafka.KafkaAccessor;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator.MethodAccess;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reflective accessor for the Kafka client: consumer records and batches for the consumer probe, producer
 * records, their send callback and the record metadata of a completed send for the producer probe. Every
 * handle stays null when the client lacks it; the accessors then return null, 0 or false.
 */
public class KafkaContextImpl implements KafkaAccessor {

    public static final KafkaContextImpl INSTANCE = new KafkaContextImpl();

    private static final Class<?> callbackType;
    private static final ProxyFactory callbackFactory;

    private static final Method consumerTopic;
    private static final Method consumerPartition;
    private static final Method consumerOffset;
    private static final Method consumerKey;
    private static final Method consumerValue;
    private static final Method consumerKeySize;
    private static final Method consumerValueSize;
    private static final Method consumerHeaders;
    private static final Method recordsCount;
    private static final Method recordsIsEmpty;

    private static final Method producerTopic;
    private static final Method producerKey;
    private static final Method producerValue;
    private static final Method producerHeaders;

    private static final Method metadataPartition;
    private static final Method metadataKeySize;
    private static final Method metadataValueSize;

    private static final Method headersLastHeader;
    private static final Method headerValue;

    static {
        Class<?> callbackType_ = null;
        ProxyFactory callbackFactory_ = null;
        try {
            callbackType_ = Class.forName("org.apache.kafka.clients.producer.Callback");
            callbackFactory_ = ProxyGenerator.createFactory(callbackType_, CALLBACK_CLASS_NAME, false, MethodAccess.NONE,
                    MethodAccess.NONE, MethodAccess.NONE, true);
        } catch (Throwable t) {
        }
        callbackType = callbackType_;
        callbackFactory = callbackFactory_;

        Class<?> consumerRecord = load("org.apache.kafka.clients.consumer.ConsumerRecord");
        consumerTopic = method(consumerRecord, "topic");
        consumerPartition = method(consumerRecord, "partition");
        consumerOffset = method(consumerRecord, "offset");
        consumerKey = method(consumerRecord, "key");
        consumerValue = method(consumerRecord, "value");
        consumerKeySize = method(consumerRecord, "serializedKeySize");
        consumerValueSize = method(consumerRecord, "serializedValueSize");
        consumerHeaders = method(consumerRecord, "headers");
        Class<?> consumerRecords = load("org.apache.kafka.clients.consumer.ConsumerRecords");
        recordsCount = method(consumerRecords, "count");
        recordsIsEmpty = method(consumerRecords, "isEmpty");

        Class<?> producerRecord = load("org.apache.kafka.clients.producer.ProducerRecord");
        producerTopic = method(producerRecord, "topic");
        producerKey = method(producerRecord, "key");
        producerValue = method(producerRecord, "value");
        producerHeaders = method(producerRecord, "headers");

        Class<?> recordMetadata = load("org.apache.kafka.clients.producer.RecordMetadata");
        metadataPartition = method(recordMetadata, "partition");
        metadataKeySize = method(recordMetadata, "serializedKeySize");
        metadataValueSize = method(recordMetadata, "serializedValueSize");

        headersLastHeader = method(load("org.apache.kafka.common.header.Headers"), "lastHeader", String.class);
        headerValue = method(load("org.apache.kafka.common.header.Header"), "value");
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(Class<?> type, String name, Class<?>... parameterTypes) {
        if (type == null) {
            return null;
        }
        try {
            return Reflect.findMethod(type, name, parameterTypes).value;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object call(Method method, Object target, Object... args) {
        if (method == null || target == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    private static int intValue(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static byte[] lastHeader(Object headers, String key) {
        Object header = call(headersLastHeader, headers, key);
        Object value = call(headerValue, header);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    /**
     * The send's callback in the generated KafkaCallback, which carries the send's node as payload and the
     * producer record as data; a send without a callback gets one that does nothing. Without the generated
     * class the callback is returned as it is.
     */
    @Override
    public Object createContext(Object callback, Object node, Object producerRecord) {
        if (callbackFactory == null) {
            return callback;
        }
        Object delegate = callback;
        if (delegate == null) {
            delegate = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[] {callbackType},
                    (proxy, method, args) -> null);
        }
        return callbackFactory.create(delegate, node, producerRecord, 0);
    }

    /**
     * The topic of a producer record.
     */
    @Override
    public String getRecordName(Object producerRecord) {
        return (String) call(producerTopic, producerRecord);
    }

    /**
     * The value of the producer record's last header of that name.
     */
    @Override
    public byte[] getPayloadBytes(Object producerRecord, String name) {
        return lastHeader(call(producerHeaders, producerRecord), name);
    }

    /**
     * The key of a producer record.
     */
    @Override
    public Object getTopicObject(Object producerRecord) {
        return call(producerKey, producerRecord);
    }

    /**
     * The value of a producer record.
     */
    @Override
    public Object getHeaders(Object producerRecord) {
        return call(producerValue, producerRecord);
    }

    /**
     * The partition of a sent record, from its metadata.
     */
    @Override
    public int getBatchSize(Object metadata) {
        return intValue(call(metadataPartition, metadata));
    }

    /**
     * The serialized key size of a sent record, -1 without a key.
     */
    @Override
    public int getTimestampMillis(Object metadata) {
        return intValue(call(metadataKeySize, metadata));
    }

    /**
     * The serialized value size of a sent record, -1 without a value.
     */
    @Override
    public int getRecordType(Object metadata) {
        return intValue(call(metadataValueSize, metadata));
    }

    /**
     * Whether a polled batch holds no record.
     */
    @Override
    public boolean isTombstone(Object records) {
        return Boolean.TRUE.equals(call(recordsIsEmpty, records));
    }

    /**
     * The number of records of a batch.
     */
    @Override
    public int getSize(Object records) {
        return intValue(call(recordsCount, records));
    }

    @Override
    public String getTopic(Object consumerRecord) {
        return (String) call(consumerTopic, consumerRecord);
    }

    @Override
    public int getPartition(Object consumerRecord) {
        return intValue(call(consumerPartition, consumerRecord));
    }

    @Override
    public int getOffset(Object consumerRecord) {
        return intValue(call(consumerOffset, consumerRecord));
    }

    @Override
    public Object getKey(Object consumerRecord) {
        return call(consumerKey, consumerRecord);
    }

    @Override
    public Object getValue(Object consumerRecord) {
        return call(consumerValue, consumerRecord);
    }

    @Override
    public int getKeySize(Object consumerRecord) {
        return intValue(call(consumerKeySize, consumerRecord));
    }

    @Override
    public int getValueSize(Object consumerRecord) {
        return intValue(call(consumerValueSize, consumerRecord));
    }

    @Override
    public byte[] getHeaderBytes(Object consumerRecord, String key) {
        return lastHeader(call(consumerHeaders, consumerRecord), key);
    }
}
