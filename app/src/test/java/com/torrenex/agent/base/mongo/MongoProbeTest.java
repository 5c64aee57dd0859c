package com.torrenex.agent.base.mongo;

import com.mongodb.async.SingleResultCallback;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.torrenex.agent.base.callee.context.mongo.Mongo3AsyncLoaderContextImpl;
import com.torrenex.agent.base.callee.context.mongo.MongoSyncLoaderContextImpl;
import com.torrenex.agent.base.probe2.ProbeRig;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * MongoDB statements through the MongoDB probe's hooks, on the drivers' own collections (no server is reached):
 * a synchronous find masked, or shown with its values when a session's element of the probe keeps primitive data,
 * and an asynchronous delete timed until the driver calls its callback.
 */
class MongoProbeTest {
    private final Document filter = new Document("name", "bob").append("age", new Document("$gt", 5));

    /**
     * MongoCollectionImpl.find's entry and exit (queryOp_0) on the probe as the registry configures it from a
     * session's element of the probe, or without one.
     */
    private String find(String element, MongoCollection<Document> users) throws IOException {
        MongoAsyncTracer probe = (MongoAsyncTracer) ProbeRig.configure("builtin.MongoDbProbe", element);
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "MongoDB");
        probe.traceKind(0, MongoSyncLoaderContextImpl.INSTANCE, users, filter);
        probe.exitOperation();
        assertEquals(1, recorder.events.size());
        return ProbeRig.Recorder.nameOf(recorder.events.get(0).getDescriptor());
    }

    @Test
    void syncFindIsMaskedUnlessPrimitiveDataIsKept() throws Exception {
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:1")) {
            MongoCollection<Document> users = client.getDatabase("shop").getCollection("users");
            assertEquals("[shop.users] find {name: ?, age: {$gt: ?}}", find(null, users));
            assertEquals("[shop.users] find " + filter, find("<probe name='builtin.MongoDbProbe' keepPrimitiveData='true'/>", users));
        }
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
