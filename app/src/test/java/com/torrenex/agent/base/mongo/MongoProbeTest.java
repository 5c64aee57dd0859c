package com.torrenex.agent.base.mongo;

import com.mongodb.async.SingleResultCallback;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.torrenex.agent.base.callee.context.mongo.Mongo3AsyncLoaderContextImpl;
import com.torrenex.agent.base.callee.context.mongo.MongoSyncLoaderContextImpl;
import com.torrenex.agent.base.probe2.ProbeRig;
import com.torrenex.agent.core.probe.ProbeState;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * MongoDB statements through the MongoDB probe's hooks, on the drivers' own collections (no server is reached):
 * a synchronous find masked, or shown with its values when primitive data is kept, and an asynchronous delete
 * timed until the driver calls its callback.
 */
class MongoProbeTest {
    private final Document filter = new Document("name", "bob").append("age", new Document("$gt", 5));

    @Test
    void syncFindIsMaskedUnlessPrimitiveDataIsKept() {
        MongoAsyncTracer probe = new MongoAsyncTracer();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "MongoDB");
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:1")) {
            MongoCollection<Document> users = client.getDatabase("shop").getCollection("users");
            // MongoCollectionImpl.find's entry and exit (queryOp_0)
            probe.traceKind(0, MongoSyncLoaderContextImpl.INSTANCE, users, filter);
            probe.exitOperation();
            MongoPrimitiveConfig config = new MongoPrimitiveConfig();
            config.setKeepPrimitiveData(true);
            probe.setConfiguration(config, ProbeState.UNCHANGED, false);
            probe.traceKind(0, MongoSyncLoaderContextImpl.INSTANCE, users, filter);
            probe.exitOperation();
        }

        assertEquals(2, recorder.events.size());
        assertEquals("[shop.users] find {name: ?, age: {$gt: ?}}", ProbeRig.Recorder.nameOf(recorder.events.get(0).getDescriptor()));
        assertEquals("[shop.users] find " + filter, ProbeRig.Recorder.nameOf(recorder.events.get(1).getDescriptor()));
    }

    @Test
    void asyncDeleteIsTimedUntilItsCallback() throws Exception {
        MongoAsyncTracer probe = new MongoAsyncTracer();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "MongoDB");
        List<Object> results = new ArrayList<>();
        SingleResultCallback<Long> application = (result, t) -> results.add(result);
        com.mongodb.async.client.MongoClient client = com.mongodb.async.client.MongoClients.create("mongodb://127.0.0.1:1");
        try {
            com.mongodb.async.client.MongoCollection<Document> users = client.getDatabase("shop").getCollection("users");
            // MongoCollectionImpl.deleteMany's entry (queryOpAsync_2) hands the driver the wrapped callback
            @SuppressWarnings("unchecked")
            SingleResultCallback<Long> callback = (SingleResultCallback<Long>) probe.traceKindOperation(2,
                    Mongo3AsyncLoaderContextImpl.INSTANCE, users, filter, application);
            probe.releaseKindOperation();
            assertEquals(0, recorder.nodes.size());
            // the driver completes: Mongo3Callback.onResult's entry, then the application's callback
            probe.onFrameEvent(callback, 3L, null);
            callback.onResult(3L, null);
        } finally {
            client.close();
        }

        assertEquals(List.of(3L), results);
        assertEquals(1, recorder.nodes.size());
        assertEquals(1, recorder.events.size());
        assertEquals("[shop.users] {name: ?, age: {$gt: ?}}", ProbeRig.Recorder.nameOf(recorder.events.get(0).getDescriptor()));
        long[] telemetry = new long[2];
        probe.fillTelemetryData(null, telemetry);
        assertEquals(1, telemetry[0]);
    }
}
