package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.callee.context.kafka.KafkaContextImpl;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.ProbeRig;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Kafka records through the consumer probe's poll hook and the producer probe's send and callback hooks, with
 * the Kafka client's own record objects read by the Kafka accessor.
 */
class KafkaProbeTest {

    private static ConsumerRecord<String, String> record(String topic, int partition, int keySize, int valueSize) {
        return new ConsumerRecord<>(topic, partition, 10L, 0L, TimestampType.CREATE_TIME, keySize, valueSize, "k", "v",
                new RecordHeaders(), Optional.empty());
    }

    private static void assertEvent(RecordEvent event, String name, int partition, int keySize, int valueSize) {
        assertEquals(name, ProbeRig.Recorder.nameOf(event.getDescriptor()));
        assertEquals(List.of(partition, keySize, valueSize), List.of(event.valueAt(0), event.valueAt(1), event.valueAt(2)));
    }

    @Test
    void polledRecordsAreDescribedByTopic() {
        KafkaProbe probe = new KafkaProbe();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "Kafka");
        Map<TopicPartition, List<ConsumerRecord<String, String>>> batch = new LinkedHashMap<>();
        batch.put(new TopicPartition("orders", 2), List.of(record("orders", 2, 3, 5)));
        batch.put(new TopicPartition("payments", 0), List.of(record("payments", 0, 1, 8)));

        // KafkaConsumer.poll's exit
        probe.onReceive(new ConsumerRecords<>(batch), KafkaContextImpl.INSTANCE);
        probe.onReceive(ConsumerRecords.empty(), KafkaContextImpl.INSTANCE);

        assertEquals(2, recorder.nodes.size());
        assertEquals(2, recorder.events.size());
        assertEvent(recorder.events.get(0), "orders", 2, 3, 5);
        assertEvent(recorder.events.get(1), "payments", 0, 1, 8);
        long[] telemetry = new long[3];
        probe.fillTelemetryData(null, telemetry);
        assertEquals(0, telemetry[0]);
        assertEquals(2, telemetry[1]);
    }

    @Test
    void sentRecordIsTimedUntilItsCallbackAndAFailedSendIsAnError() {
        KafkaProbe2 probe = new KafkaProbe2();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "Kafka producer");
        KafkaContextImpl accessor = KafkaContextImpl.INSTANCE;
        List<RecordMetadata> completed = new ArrayList<>();
        Callback application = (metadata, exception) -> completed.add(metadata);

        // KafkaProducer.doSend's entry hands on the wrapped callback, whose onCompletion the callee enters
        Callback sent = (Callback) probe.wrapSend(accessor, new ProducerRecord<>("orders", "k", "v"), application);
        RecordMetadata metadata = new RecordMetadata(new TopicPartition("orders", 1), 0L, 0, 0L, 3, 7);
        probe.onSendComplete(accessor, sent, metadata, null);
        sent.onCompletion(metadata, null);
        Callback failed = (Callback) probe.wrapSend(accessor, new ProducerRecord<>("orders", "v"), null);
        probe.onSendComplete(accessor, failed, null, new IOException("broker gone"));
        failed.onCompletion(null, new IOException("broker gone"));

        assertEquals(List.of(metadata), completed);
        assertEquals(1, recorder.nodes.size());
        assertEquals(2, recorder.events.size());
        assertEvent(recorder.events.get(0), "orders", 1, 3, 7);
        assertEquals("orders (java.io.IOException: broker gone)", ProbeRig.Recorder.nameOf(recorder.events.get(1).getDescriptor()));
        long[] telemetry = new long[1];
        probe.fillTelemetryData(null, telemetry);
        assertEquals(1, telemetry[0]);
    }
}
