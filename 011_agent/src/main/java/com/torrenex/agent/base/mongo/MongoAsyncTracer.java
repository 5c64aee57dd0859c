/*
 * Traces calls made through the asynchronous MongoDB drivers. It declares which driver methods to
 * intercept, and when one of them runs it starts a span and returns a proxy that wraps the driver
 * callback in place of the original. The release methods hand the site state back afterwards. When
 * a wrapped callback succeeds, onFrameEvent finishes timing and then, depending on frame type,
 * publishes the span, parks it in pendingDetails under a cursor, or publishes the span parked for
 * a cursor. Cursor reads wrap their callbacks against the parked span, and closing the cursor
 * publishes it. Every publish adds to two counters, which fillTelemetryData drains into a count
 * and an average.
 */
package com.torrenex.agent.base.mongo;

import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Probe implementation for the asynchronous MongoDB Java drivers (MONGO_3_ASYNC and MONGO_4_ASYNC).
 */
public class MongoAsyncTracer extends AbstractMongoInterceptor implements TelemetryFiller {
    /**
     * Internal class names are in slash form. They serve both as interception targets and as the
     * exact strings that mirrorSessionDefinitions matches when choosing which entries to clone for
     * session overloads.
     */
    private static final String collectionImplClass = "com/mongodb/async/client/MongoCollectionImpl";
    private static final String databaseImplClass = "com/mongodb/async/client/MongoDatabaseImpl";
    /**
     * Every Mongo 4 definition intercepts this one method name on a different operation class, so
     * only the class name and the descriptor tell the entries apart.
     */
    private static final String executeAsyncMethod = "executeAsync";
    /**
     * publishSpan adds to both counters and fillTelemetryData drains them. LongAdder takes
     * concurrent adds from callbacks completing on different threads without a lock.
     */
    private final LongAdder callCount = new LongAdder();
    private final LongAdder totalDuration = new LongAdder();
    /**
     * These two are public, unlike the other class-name constants. The onResult methods of these
     * classes are intercepted with both callback arguments passed on entry.
     */
    public static final String mongo3CallbackClass = "com/torrenex/agent/base/callee/Mongo3Callback";
    public static final String mongo4CallbackClass = "com/torrenex/agent/base/callee/Mongo4Callback";
    /**
     * These codes are passed as the span kind and, through getLabel, select the prefix label. The
     * kinds 4 and 5 also appear as plain literals elsewhere in this class.
     */
    private static final int KIND_OTHER = 0;
    private static final int KIND_READ = 1;
    private static final int KIND_WRITE = 2;
    private static final int KIND_CURSOR = 3;
    /**
     * Spans waiting for their cursor to finish, keyed by the cursor object.
     */
    private final Map<Object, Span> pendingDetails = new MapMaker().initialCapacity(8).weakKeys().makeMap();

    public MongoAsyncTracer() {
        super(true);
    }

    @Override
    public void fillTelemetryData(ProbeContext context, long[] data) {
        // Both counters are drained, so each report covers only the calls published since the
        // previous report. Slot 0 gets the count and slot 1 the mean duration.
        long count = callCount.sumThenReset();
        long dur = totalDuration.sumThenReset();
        data[0] = count;
        // Integer division truncates the mean. For example, 4 calls totalling 1000 give 250, and 3
        // calls totalling 1000 give 333.
        if (count > 0) {
            data[1] = dur / count;

        } else {
            // With no calls there is nothing to divide by, so Long.MIN_VALUE is written in place
            // of an average.
            data[1] = Long.MIN_VALUE;
        }
    }

    @Override
    public void setRecording(boolean enabled, boolean detailed, boolean sampled) {
        super.setRecording(enabled, detailed, sampled);
        // Disabling clears both counters. Calls counted before the pause then never show up in the
        // first report after recording resumes.
        if (!enabled) {
            callCount.reset();
            totalDuration.reset();
        }
    }

    @Override
    public ProbeDescriptor getMetaData() {
        // The descriptor the superclass returns is flagged sampled and optional, and that same
        // object is handed back.
        ProbeDescriptor metaData = super.getMetaData();
        metaData.setSampled(true);
        metaData.setOptional(true);
        return metaData;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Inherited definitions, the Mongo 3 set and the Mongo 4 set are joined into one array. In
        // the sets built here, every entry except the onResult entries and the cursor close entry
        // carries a setScope for its driver library.
        return combine(
                super.getInterceptionMethods(),
                buildMongo3Definitions(),
                buildMongo4Definitions()
        );
    }

    private InterceptionDefinition[] buildMongo3Definitions() {
        // Cursor entries use the constant 34359744528L rather than methodType. Their single
        // callback argument sits at index 0.
        String asyncBatchCursorClass = "com/mongodb/async/AsyncBatchCursor";
        // These enter-index arrays are shared across many entries below. shiftIndices always
        // builds new arrays, so mirroring leaves them untouched.
        int[] eidx02 = new int[] { 0, 2 };
        int[] eidx03 = new int[] { 0, 3 };
        int[] eidx0 = new int[] { 0 };
        int[] eidx1 = new int[] { 1 };
        int[] eidx2 = new int[] { 2 };
        // The same method-type constant goes on every collection, database and iterable entry in
        // this set.
        long methodType = 34359763200L;
        // Each entry names the class, the method, its JVM descriptor, the method type and the
        // handler it targets. Wherever a filter index is set, it points at the
        // SingleResultCallback parameter: replaceOne has the callback fourth, so its index is 3.
        // Overloads such as the Bson and List forms of updateOne map to the same handler. The
        // enter indices usually pass the first argument plus the callback.
        InterceptionDefinition[] def = new InterceptionDefinition[] {
                new InterceptionDefinition(mongo3CallbackClass, "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 34359744512L)
                        .setTargetMethodName("onResult").setEnterParameterIndices(new int[] { 0, 1 }),

                new InterceptionDefinition(collectionImplClass, "count", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx02).setTargetMethodName("queryOpAsync_3").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx02).setTargetMethodName("bulkAsync").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "insertOne", "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx02).setTargetMethodName("insertAsync").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "insertMany", "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx02).setTargetMethodName("insertAsync").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "deleteOne", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx02).setTargetMethodName("queryOpAsync_2").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "deleteMany", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx02).setTargetMethodName("queryOpAsync_2").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "updateOne", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "updateMany", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx02).setTargetMethodName("findOneAndDeleteAsync").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("findOneAndReplaceAsync").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("findOneAndUpdateAsync").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("findOneAndUpdateAsync").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", methodType).setEnterParameterIndices(eidx0)
                        .setTargetMethodName("otherOpAsync_drop").setFilterIndex(0).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "createIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx2).setTargetMethodName("otherOpAsync_createIndex").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "createIndexes", "(Ljava/util/List;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx1).setTargetMethodName("otherOpAsync_createIndexes").setFilterIndex(1).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "createIndexes", "(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx2).setTargetMethodName("otherOpAsync_createIndexes").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx1).setTargetMethodName("otherOpAsync_dropIndex").setFilterIndex(1).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx2).setTargetMethodName("otherOpAsync_dropIndex").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx1).setTargetMethodName("otherOpAsync_dropIndex").setFilterIndex(1).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx2).setTargetMethodName("otherOpAsync_dropIndex").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "dropIndexes", "(Lcom/mongodb/async/SingleResultCallback;)V", methodType).setEnterParameterIndices(eidx0)
                        .setTargetMethodName("otherOpAsync_dropIndexes").setFilterIndex(0).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "dropIndexes", "(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx1).setTargetMethodName("otherOpAsync_dropIndexes").setFilterIndex(1).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, "renameCollection", "(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx2).setTargetMethodName("otherOpAsync_renameCollection").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(databaseImplClass, "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", methodType).setEnterParameterIndices(eidx0)
                        .setTargetMethodName("dbOpAsync_drop").setFilterIndex(0).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(databaseImplClass, "createCollection", "(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx2).setTargetMethodName("dbOpAsync_createCollection").setFilterIndex(2).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(databaseImplClass, "createCollection", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx1).setTargetMethodName("dbOpAsync_createCollection").setFilterIndex(1).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(databaseImplClass, "createView", "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(new int[] { 4 }).setTargetMethodName("dbOpAsync_createView").setFilterIndex(4).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(databaseImplClass, "runCommand", "(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx03).setTargetMethodName("runCommandAsync").setFilterIndex(3).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition("com/mongodb/async/client/MongoIterableImpl", "batchCursor", "(Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx0).setTargetMethodName("batchCursor").setFilterIndex(0).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition("com/mongodb/async/client/MapReduceIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx0).setTargetMethodName("mrToCollection").setFilterIndex(0).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition("com/mongodb/async/client/AggregateIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", methodType)
                        .setEnterParameterIndices(eidx0).setTargetMethodName("aggregateToCollection").setFilterIndex(0).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(asyncBatchCursorClass, "next", "(Lcom/mongodb/async/SingleResultCallback;)V",
                        34359744528L).setTargetMethodName("nextBatch").setEnterParameterIndices(eidx0)
                        .setFilterIndex(0).setScope(InstrumentedLibrary.MONGO_3_ASYNC),


                new InterceptionDefinition(asyncBatchCursorClass, "tryNext", "(Lcom/mongodb/async/SingleResultCallback;)V",
                        34359744528L).setTargetMethodName("tryNextBatch").setEnterParameterIndices(eidx0)
                        .setFilterIndex(0).setScope(InstrumentedLibrary.MONGO_3_ASYNC),

                new InterceptionDefinition(asyncBatchCursorClass, "close", "()V", 34359744528L)
                        .setTargetMethodName("closeCursor")

        };
        // Mirror definitions for client sessions
        List<InterceptionDefinition> sessionIntercepts = new ArrayList<>(Arrays.asList(def));
        // Two session interface names are mirrored in turn. Each collection and database entry
        // therefore appears three times: without a session and once per session type. The
        // callback, iterable and cursor entries match neither class name, so they are never
        // cloned.
        sessionIntercepts.addAll(mirrorSessionDefinitions(def, "com/mongodb/session/ClientSession", databaseImplClass,
                collectionImplClass));
        sessionIntercepts.addAll(mirrorSessionDefinitions(def, "com/mongodb/async/client/ClientSession", databaseImplClass,
                collectionImplClass));
        // Passing a zero-length array lets toArray allocate a result of the right size.
        return sessionIntercepts.toArray(new InterceptionDefinition[0]);
    }

    /**
     * Clone the interception definitions of the given classes for instrumenting methods with a leading client session parameter.
     * @param def interception definition array to clone
     * @param sessionClass name of the ClientSession class
     * @param databaseClass name of the MongoDatabase class to check for instrumentation
     * @param collectionClass name of the MongoCollection class to check for instrumentation
     * @return the cloned definitions with shifted parameter indices
     */
    private Collection<? extends InterceptionDefinition> mirrorSessionDefinitions(InterceptionDefinition[] def, String sessionClass, String databaseClass,
            String collectionClass) {
        List<InterceptionDefinition> newDefs = new ArrayList<>();
        for (InterceptionDefinition ididx : def) {
            // Matching uses exact string equality on the class name, so only entries built from
            // databaseImplClass or collectionImplClass qualify.
            if (ididx.getClassName().equals(databaseClass) || ididx.getClassName()
                    .equals(collectionClass)) {
                // All changes below are made on the object returned by copy(), not on the entry
                // held in def.
                InterceptionDefinition newidx = ididx.copy();
                // substring(1) drops the leading '(' so the session type can be prepended as the
                // new first parameter. For example, "(Lcom/mongodb/async/SingleResultCallback;)V"
                // becomes
                // "(Lcom/mongodb/session/ClientSession;Lcom/mongodb/async/SingleResultCallback;)V".
                newidx.setSignature("(L" + sessionClass + ";" + newidx.getSignature().substring(1));
                // A value of -1 means no filter and must stay -1. Any other index moves right by
                // one because every original parameter shifted, so 2 becomes 3.
                if (newidx.getFilterIndex() > -1) {
                    newidx.setFilterIndex(newidx.getFilterIndex() + 1);
                }
                // Enter and exit indices both shift by one, so {0,3} becomes {1,4}. The session
                // argument itself is not added, so the handler receives the same arguments as the
                // unmirrored overload.
                newidx.setEnterParameterIndices(shiftIndices(newidx.getEnterParameterIndices()));
                newidx.setExitParameterIndices(shiftIndices(newidx.getExitParameterIndices()));
                newDefs.add(newidx);
            }
        }
        return newDefs;
    }

    private InterceptionDefinition[] buildMongo4Definitions() {
        // The Mongo 4 set is the onResult entry plus the operation list built twice. One copy uses
        // the descriptor with an OperationContext, where the callback is third (index 2), and the
        // other uses the descriptor without it (index 1), so both descriptor shapes are covered.
        return combine(
                new InterceptionDefinition[] {
                        new InterceptionDefinition(mongo4CallbackClass, "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 34359744512L)
                                .setTargetMethodName("onResult").setEnterParameterIndices(new int[] { 0, 1 })
                },
                buildMongo4AsyncDefinitions("(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
                        "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V", 2),
                buildMongo4AsyncDefinitions("(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V",
                        "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", 1)
        );
    }

    /**
     * Builds one entry per operation class, passing the callback position as both the filter index
     * and the sole enter index. Write operations take writeSignature and reads take readSignature.
     * AggregateToCollectionOperation is listed with both.
     */
    private InterceptionDefinition[] buildMongo4AsyncDefinitions(String writeSignature, String readSignature, int callbackIndex) {
        // This is the same method-type constant the Mongo 3 collection entries use.
        long methodType = 34359763200L;
        int[] eidxCallback = new int[] { callbackIndex };
        // Class names here are in dotted form, unlike the slash form of the Mongo 3 set. These
        // entries are never passed through mirrorSessionDefinitions.
        return new InterceptionDefinition[] {
                new InterceptionDefinition("com.mongodb.internal.operation.DropDatabaseOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("dbOpAsync_drop")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.CreateViewOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("dbOpAsync_createView")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.CreateCollectionOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("dbOpAsync_createCollection")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.MixedBulkWriteOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("bulkAsync4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.CreateIndexesOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("createIndexes4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.BaseFindAndModifyOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("findAndModify4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.FindOperation", executeAsyncMethod,
                        readSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("find4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.CountOperation", executeAsyncMethod,
                        readSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("count4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation",
                        executeAsyncMethod, readSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("mapInline4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.MapReduceToCollectionOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("mapCollection4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.AggregateOperationImpl", executeAsyncMethod,
                        readSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("aggregate4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.AggregateToCollectionOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("aggregateCollection4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.AggregateToCollectionOperation", executeAsyncMethod,
                        readSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("aggregateCollection4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.DistinctOperation", executeAsyncMethod,
                        readSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("distinct4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.CommandReadOperation", executeAsyncMethod,
                        readSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("commandRead4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.CommandWriteOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("commandWrite4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.DropIndexOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("dropIndex4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.RenameCollectionOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("renameCollection4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.DropCollectionOperation", executeAsyncMethod,
                        writeSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("dropCollection4")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.CountDocumentsOperation", executeAsyncMethod,
                        readSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("countDoc43")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC),

                new InterceptionDefinition("com.mongodb.internal.operation.EstimatedDocumentCountOperation", executeAsyncMethod,
                        readSignature, methodType).setEnterParameterIndices(eidxCallback).setTargetMethodName("countEst43")
                        .setFilterIndex(callbackIndex).setScope(InstrumentedLibrary.MONGO_4_ASYNC)
        };
    }

    private int[] shiftIndices(int[] array) {
        // A null or empty array comes back as the same reference. The cursor close entry, which
        // sets no indices, takes this path.
        if (array == null || array.length == 0) {
            return array;
        }
        // A fresh array is built and the input is never written, so {0,2} gives a new {1,3} and
        // the shared arrays above stay intact.
        int[] rv = new int[array.length];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = array[i] + 1;
        }
        return rv;
    }

    /**
     * Completes the pending span of a cursor when it is closed.
     * @param key the cursor object
     */
    public void onObjectClosed(Object key) {
        // remove both fetches and unparks the span. A cursor's span is therefore completed at most
        // once, whether it is reached here or through frame type 2 in onFrameEvent, and a closed
        // cursor with no parked span does nothing.
        if (recording) {
            Span span = pendingDetails.remove(key);
            if (span != null) {
                SiteState site = getSiteState();
                completeSpan(site, span);
            }
        }
    }

    /**
     * Wraps a callback of a cursor operation with frame type 2.
     * @param accessor data accessor
     * @param callbackObj cursor object
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object onRead(DataAccessor accessor, Object callbackObj, Object result) throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException {
        // Passes frame type 2. When the wrapped callback succeeds, onFrameEvent handles that type
        // by completing the span parked for the cursor.
        return traceOperation(accessor, callbackObj, result, 2);
    }

    /**
     * Wraps a callback of a cursor operation with frame type 3.
     * @param accessor data accessor
     * @param callbackObj cursor object
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object onWrite(DataAccessor accessor, Object callbackObj, Object result) throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException {
        // Passes frame type 3. onFrameEvent has no case for that type, so a successful callback on
        // such a frame only finishes timing on the parked span.
        return traceOperation(accessor, callbackObj, result, 3);
    }

    /**
     * Wraps the callback against the span pending for the cursor, if any.
     * @param accessor data accessor
     * @param callbackObj cursor object
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    private Object traceOperation(DataAccessor accessor, Object callbackObj, Object result, int kind) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        // Uses get rather than remove, so the span stays parked and every later next or tryNext on
        // the same cursor wraps against it. The cursor is handed to createFrame as the frame key.
        // Without recording or a parked span, the callback is returned untouched.
        if (recording) {
            Span span = pendingDetails.get(callbackObj);
            if (span != null) {
                // ThreadContext.markNanoTime is called on the parked span before the new wrapper
                // is created.
                ThreadContext.markNanoTime(span);
                return createFrame(result, accessor, span, callbackObj, kind);
            }
        }
        return result;
    }

    /**
     * Starts a mapReduce span for the given target.
     * @param accessor data accessor
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceMapReduce(DataAccessor accessor, Object callbackObj, Object result) throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException {
        // Nothing is traced when currentSite refuses the call or the accessor finds no collection
        // name. Both cases return the original callback.
        SiteState site = currentSite(callbackObj, result);
        if (site != null) {
            String mapReduce = accessor.getMapReduceCollectionName(callbackObj);
            if (mapReduce != null) {
                Object mapReduceExtra = accessor.getMapReduceFilter(callbackObj);
                String group = "mapReduce";
                // A missing filter becomes "" so the name is built from the collection name alone,
                // under the group "mapReduce".
                Object subGroup = mapReduceExtra == null ? "" : mapReduceExtra;
                Span span = newSpan(accessor, mapReduce, group, subGroup, 0, buildName(accessor, mapReduce, group, subGroup, 0, false));
                // beginPhase runs before createFrame, so the span is already open when the wrapper
                // exists. Frame type 0 then completes it on the first successful callback.
                site.probe.beginPhase(span, 1 << 12);
                return createFrame(result, accessor, span, null, 0);
            }
        }
        return result;
    }

    public void releaseTraceDocument() {
        releaseContext();
    }

    /**
     * Starts a span for an aggregate iterable.
     * @param docAccessor data accessor for MongoDB iterable implementations
     * @param callbackObj iterable instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceDocument(MongoDocumentAccessor docAccessor, Object callbackObj, Object result) throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException {
        // Uses frame type 0, so the span completes when the callback succeeds. traceDocumentWrite
        // instead parks it under a cursor.
        SiteState site = currentSite(callbackObj, result);
        if (site != null) {
            Span span = documentSpan(docAccessor, callbackObj);
            if (span != null) {
                site.probe.beginPhase(span, 1 << 12);
                return createFrame(result, docAccessor, span, null, 0);
            }
        }
        return result;
    }

    public void releaseDocumentSpan() {
        releaseContext();
    }

    @Nullable
    private Span documentSpan(MongoDocumentAccessor docAccessor, Object callbackObj) {
        Span span;
        // Only the aggregate namespace and pipeline are read, whatever the iterable's class. A
        // null namespace gives a null span, and the caller then returns the callback unwrapped.
        String mapReduce = docAccessor.aggregateNamespace(callbackObj);
        if (mapReduce != null) {
            Object mapReduceExtra = docAccessor.aggregatePipeline(callbackObj);
            String group = "";
            Object subGroup = mapReduceExtra == null ? "" : mapReduceExtra;
            // The group is empty. The undetailed name from buildName goes to newSpan as subGroup,
            // and newSpan may swap in a detailed display name.
            span = newSpan(docAccessor, mapReduce, group, subGroup, 0, buildName(docAccessor, mapReduce, group, subGroup, 0, false));
        } else {
            span = null;
        }
        return span;
    }

    /**
     * Starts a span for a FindIterable/AggregateIterable/MapReduceIterable/DistinctIterable and wraps the callback with frame type 1, so
     * the span stays pending for the returned cursor.
     * @param docAccessor data accessor for MongoDB iterable implementations
     * @param callbackObj iterable instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceDocumentWrite(MongoDocumentAccessor docAccessor, Object callbackObj, Object result) throws NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException {
        SiteState site = currentSite(callbackObj, result);
        if (site != null) {
            Span span = documentWriteSpan(docAccessor, callbackObj);
            if (span != null) {
                site.probe.beginPhase(span, 1 << 12);
                // Frame type 1 makes onFrameEvent park the span under the cursor handed to the
                // callback, instead of completing it. The span is finished later through frame
                // type 2 or onObjectClosed.
                return createFrame(result, docAccessor, span, null, 1);
            }
        }
        return result;
    }

    public void releaseFindIterableSpan() {
        releaseContext();
    }

    @Nullable
    private Span documentWriteSpan(MongoDocumentAccessor docAccessor, Object callbackObj) {
        Span span;
        // The branch is chosen by the suffix of the runtime class name. A class ending in
        // FindIterableImpl gives the group "find" with its filter. AggregateIterableImpl gives ""
        // with the pipeline. MapReduceIterableImpl gives "mapReduce". DistinctIterableImpl gives
        // "distinct status" for a field "status", or plain "distinct" when the field is null.
        String className = callbackObj.getClass()
                .getName();
        String mapReduce = null;
        Object mapReduceExtra = null;
        String group = "";
        Object subGroup;
        if (className.endsWith("FindIterableImpl")) {
            mapReduce = docAccessor.findNamespace(callbackObj);
            mapReduceExtra = docAccessor.findFilter(callbackObj);
            group = "find";
        } else if (className.endsWith("AggregateIterableImpl")) {
            mapReduce = docAccessor.aggregateNamespace(callbackObj);
            mapReduceExtra = docAccessor.aggregatePipeline(callbackObj);
            group = "";
        } else if (className.endsWith("MapReduceIterableImpl")) {
            mapReduce = docAccessor.getMapReduceCollectionName(callbackObj);
            mapReduceExtra = docAccessor.getMapReduceFilter(callbackObj);
            group = "mapReduce";
        } else if (className.endsWith("DistinctIterableImpl")) {
            mapReduce = docAccessor.getDistinctCollectionName(callbackObj);
            mapReduceExtra = docAccessor.getDistinctFilter(callbackObj);
            String field = docAccessor.getDistinctFieldName(callbackObj);
            group = field != null ? ("distinct " + field) : "distinct";
        }
        // Any other class leaves mapReduce null, and so does an accessor that finds no namespace.
        // A null span is returned and the callback goes through unwrapped.
        if (mapReduce != null) {
            subGroup = mapReduceExtra == null ? "" : mapReduceExtra;
            span = newSpan(docAccessor, mapReduce, group, subGroup, 0, buildName(docAccessor, mapReduce, group, subGroup, 0, false));
        } else {
            span = null;
        }
        return span;
    }

    /**
     * Starts a "$cmd" span for a command issued on the given target; nothing is traced without a command.
     * @param accessor accessor interface
     * @param dbObject target instance
     * @param cmdName command
     * @param cmdObject callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCommand(DataAccessor accessor, Object dbObject, Object cmdName, Object cmdObject) throws NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException {
        SiteState site = currentSite(dbObject, cmdObject);
        // A null command name means no span is started. Otherwise "$cmd" is passed as the target
        // and the command name as the argument, with an empty group and kind 5.
        if (site == null || cmdName == null) {
            return cmdObject;
        }
        return recordOperation(site, accessor, "$cmd", "", cmdName, 5, cmdObject);
    }

    public void releaseRunCommand() {
        releaseContext();
    }

    /**
     * Starts a span named "[$cmd] " followed by the command name.
     * @param cmdName command name
     * @param accessor accessor interface
     * @param dbObject target instance
     * @param cmdObject callback to wrap
     * @return wrapped or original callback
     */
    public Object traceRunCommand(String cmdName, DataAccessor accessor, Object dbObject, Object cmdObject) throws NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException {
        SiteState site = currentSite(dbObject, cmdObject);
        if (site == null) {
            return cmdObject;
        }
        // The kind-5 label leads the name only when showKindPrefix is on. With it off, a command
        // "ping" gives "[$cmd] ping".
        StringBuilder sb = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(5)) : new StringBuilder();
        sb.append("[$cmd] ");
        return recordSpan(accessor, cmdName, cmdObject, site, sb);
    }

    public void releaseNamedCommand() {
        releaseContext();
    }

    /**
     * Starts a span named by the target's namespace followed by the command name.
     * @param cmdName command name
     * @param accessor accessor interface
     * @param targetObject target instance
     * @param cmdObject callback to wrap
     * @return wrapped or original callback
     */
    public Object traceNamedCommand(String cmdName, DataAccessor accessor, Object targetObject, Object cmdObject) throws NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException {
        SiteState site = currentSite(targetObject, cmdObject);
        if (site == null) {
            return cmdObject;
        }
        // Built like traceRunCommand, except the target's namespace from appendNamespace replaces
        // the literal "[$cmd] ".
        StringBuilder sb = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(5)) : new StringBuilder();
        appendNamespace(accessor, targetObject, sb);
        return recordSpan(accessor, cmdName, cmdObject, site, sb);
    }

    /**
     * Appends the command name last. The finished string becomes both group and name, so
     * detailedNames has no effect on these spans, unlike those made by newSpan.
     */
    private Object recordSpan(DataAccessor accessor, String cmdName, Object cmdObject, SiteState site, StringBuilder sb) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        sb.append(cmdName);
        final String s = sb.toString();
        Span span = new Span(contextImpl, 5, s, s, metaData);
        site.probe.beginPhase(span, 1 << 12);
        return createFrame(cmdObject, accessor, span, null, 0);
    }

    public void releaseFindOneAndUpdate() {
        releaseContext();
    }

    /**
     * Starts a findOneAndUpdate span.
     * @param accessor accessor interface
     * @param callbackObj collection instance
     * @param cmdObject command
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceFindOneAndUpdate(DataAccessor accessor, Object callbackObj, Object cmdObject, Object result) throws NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException {
        SiteState site = currentSite(callbackObj, result);
        if (site == null) {
            return result;
        }
        // Uses KIND_WRITE, as does the replace variant. The delete variant below uses the literal
        // kind 4, the same split as traceCollectionFindOneAnd.
        return recordOperation(site, accessor, callbackObj, "findOneAndUpdate", cmdObject, KIND_WRITE, result);
    }

    public void releaseFindOneAndReplace() {
        releaseContext();
    }

    /**
     * Starts a findOneAndReplace span.
     * @param accessor accessor interface
     * @param callbackObj collection instance
     * @param cmdObject command
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceFindOneAndReplace(DataAccessor accessor, Object callbackObj, Object cmdObject, Object result) throws NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException {
        SiteState site = currentSite(callbackObj, result);
        if (site == null) {
            return result;
        }
        return recordOperation(site, accessor, callbackObj, "findOneAndReplace", cmdObject, KIND_WRITE, result);
    }

    public void releaseFindOneAndDelete() {
        releaseContext();
    }

    /**
     * Starts a findOneAndDelete span.
     * @param accessor accessor interface
     * @param callbackObj collection instance
     * @param cmdObject command
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceFindOneAndDelete(DataAccessor accessor, Object callbackObj, Object cmdObject, Object result) throws NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException {
        SiteState site = currentSite(callbackObj, result);
        if (site == null) {
            return result;
        }
        // Uses kind 4 rather than KIND_WRITE. That is the only difference from the update and
        // replace variants above.
        return recordOperation(site, accessor, callbackObj, "findOneAndDelete", cmdObject, 4, result);
    }

    public void releaseKindOperation() {
        releaseContext();
    }

    /**
     * Starts a span whose group name and kind are derived from the given operation kind.
     * @param kind operation kind
     * @param accessor accessor interface
     * @param callbackObj collection instance
     * @param cmdObject command
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceKindOperation(final int kind, DataAccessor accessor, Object callbackObj, Object cmdObject, Object result)
            throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException {
        SiteState site = currentSite(callbackObj, result);
        if (site == null) {
            return result;
        }
        // The incoming kind code is translated twice: operationName gives the group key and
        // operationCategory gives the span kind.
        return recordOperation(site, accessor, callbackObj, operationName(kind), cmdObject, operationCategory(kind), result);
    }

    public void releaseCollectionInsert() {
        releaseContext();
    }

    /**
     * This is the shared tail of most trace methods: build the undetailed name, create the span,
     * begin the phase, and wrap with frame type 0. callbackObj may be a driver object, an already
     * resolved namespace string or "$cmd". Unlike createOperationSpan, it does not set site.span.
     */
    private Object recordOperation(SiteState site, DataAccessor accessor, Object callbackObj, final String groupKey, Object cmdObject, int kind,
            Object result) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        Span span = newSpan(accessor, callbackObj, groupKey, cmdObject, kind, buildName(accessor, callbackObj, groupKey, cmdObject, kind, false));
        site.probe.beginPhase(span, 1 << 12);
        return createFrame(result, accessor, span, null, 0);
    }

    /**
     * Starts a span for a bulk write operation: inserts, bulk writes, deletes or updates.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param callback callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionInsert(MongoCollectionAccessor accessor, Object collection, Object callback) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        SiteState site = currentSite(collection, callback);
        if (site != null) {
            String namespace = accessor.bulkNamespace(collection);
            List requests = accessor.bulkRequests(collection);
            String operation = accessor.bulkType(requests);
            Object group = "";
            // KIND_CURSOR is the default and stays in place only for INSERT and BULK_WRITE.
            int kind = KIND_CURSOR;
            boolean insert = operation.equals("INSERT");
            if (insert || operation.equals("BULK_WRITE")) {
                // Inserts and bulk writes keep the default kind
            } else if (operation.equals("DELETE")) {
                kind = 4;
                // A filter is taken only when there is exactly one request. With several deletes
                // the group stays "".
                if (requests.size() == 1) {
                    group = accessor.deleteFilter(requests.get(0));
                }
            } else {
                kind = KIND_WRITE;
                if (requests.size() == 1) {
                    group = accessor.updateFilter(requests.get(0));
                }
            }
            Span span;
            // With namespace "db.users" and the prefix off, 3 inserts give "[db.users] 3 objects".
            // A bulk write of 2 requests gives "[db.users] bulk write operation 2 requests".
            // Deletes and updates get a name built from the namespace and the filter.
            if (insert) {
                span = createObjectCountSpan(requests, site, operationPrefix(namespace, kind));
            } else if (kind == KIND_CURSOR) {
                StringBuilder builder = operationPrefix(namespace, kind);
                builder.append("bulk write operation");
                span = newBatchSpan(requests, builder);
            } else {
                span = newSpan(accessor, namespace, null, group, kind, buildName(accessor, namespace, null, group, kind, false));
            }
            // Whichever branch built the span, it is begun and wrapped with frame type 0, so it
            // completes on the first successful callback.
            site.probe.beginPhase(span, 1 << 12);
            return createFrame(callback, accessor, span, null, 0);
        }
        return callback;
    }

    @NotNull
    private StringBuilder operationPrefix(String namespace, int kind) {
        StringBuilder sb = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(kind)) : new StringBuilder();
        sb.append('[')
                .append(namespace)
                .append("] ");
        return sb;
    }

    public void releaseCreateIndexes() {
        releaseContext();
    }

    /**
     * Starts a createIndexes span.
     * @param accessor accessor interface
     * @param callbackObj operation instance
     * @param cmdObject callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCreateIndexes(MongoCollectionAccessor accessor, Object callbackObj, Object cmdObject) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(callbackObj, cmdObject);
        if (site == null) {
            return cmdObject;
        }
        // The resolved namespace is the target, with an empty argument and kind 5. The span name
        // therefore carries no index keys.
        return recordOperation(site, accessor, accessor.createIndexesNamespace(callbackObj), "createIndexes", "", 5, cmdObject);
    }

    public void releaseCollectionFind() {
        releaseContext();
    }

    /**
     * Starts a find span.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionFind(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        Object filter = accessor.findOperationFilter(collection);
        // The namespace is resolved by the accessor before the call, so recordOperation receives a
        // string rather than the operation object.
        return recordOperation(site, accessor, accessor.findOperationNamespace(collection), "find", filter, KIND_OTHER, result);
    }

    public void releaseCollectionMapReduce() {
        releaseContext();
    }

    /**
     * Starts a mapReduce span.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionMapReduce(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        Object filter = accessor.mapReduceOperationFilter(collection);
        return recordOperation(site, accessor, accessor.mapReduceOperationNamespace(collection), "mapReduce", filter, KIND_OTHER, result);
    }

    public void releaseCollectionMapReduceOut() {
        releaseContext();
    }

    /**
     * Starts a mapReduce span for a second kind of mapReduce operation.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionMapReduceOut(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        Object filter = accessor.mapReduceOutFilter(collection);
        return recordOperation(site, accessor, accessor.mapReduceOutNamespace(collection), "mapReduce", filter, KIND_OTHER, result);
    }

    public void releaseCollectionAggregate() {
        releaseContext();
    }

    /**
     * Starts a span with an empty group name.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionAggregate(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        Object filter = accessor.aggregateOperationPipeline(collection);
        // The group is empty, so the name is built from the namespace and the pipeline.
        // traceCollectionDistinct below does the same with the distinct filter.
        return recordOperation(site, accessor, accessor.aggregateOperationNamespace(collection), "", filter, KIND_OTHER, result);
    }

    public void releaseCollectionDistinct() {
        releaseContext();
    }

    /**
     * Starts a span with an empty group name.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionDistinct(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        Object filter = accessor.distinctOperationFilter(collection);
        return recordOperation(site, accessor, accessor.distinctOperationNamespace(collection), "", filter, KIND_OTHER, result);
    }

    public void releaseCollectionIndex() {
        releaseContext();
    }

    /**
     * Starts a span whose group name is derived from the operation.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionIndex(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        Object indexCoreObj = accessor.indexKeys(collection);
        // The group key comes from the operation itself through indexOperation, and the index keys
        // are the argument.
        return recordOperation(site, accessor, accessor.indexNamespace(collection), accessor.indexOperation(collection), indexCoreObj, KIND_OTHER, result);
    }

    public void releaseCollectionDropIndex() {
        releaseContext();
    }

    /**
     * Starts a dropIndex span.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionDropIndex(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        // The namespace is the target and the argument is empty under kind 5. The rename and drop
        // tracers below follow the same pattern.
        return recordOperation(site, accessor, accessor.dropIndexNamespace(collection), "dropIndex", "", 5, result);
    }

    public void releaseCollectionRename() {
        releaseContext();
    }

    /**
     * Starts a renameCollection span.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionRename(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        return recordOperation(site, accessor, accessor.renameNamespace(collection), "renameCollection", "", 5, result);
    }

    public void releaseCollectionDrop() {
        releaseContext();
    }

    /**
     * Starts a drop span.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionDrop(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        return recordOperation(site, accessor, accessor.dropNamespace(collection), "drop", "", 5, result);
    }

    public void releaseCollectionCommand() {
        releaseContext();
    }

    /**
     * Starts a "$cmd" span for a command operation.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionCommand(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        // "$cmd" is the target and the group is null, with the command document as the argument.
        // The Alt variant below differs only in the accessor method that reads the document.
        return recordOperation(site, accessor, "$cmd", null, accessor.commandDocument(collection), 5, result);
    }

    public void releaseCollectionCommandAlt() {
        releaseContext();
    }

    /**
     * Starts a "$cmd" span for a second kind of command operation.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionCommandAlt(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        return recordOperation(site, accessor, "$cmd", null, accessor.altCommandDocument(collection), 5, result);
    }

    public void releaseCollectionCount() {
        releaseContext();
    }

    /**
     * Starts a count span.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionCount(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        Object filter = accessor.countFilter(collection);
        // The filtered variant below differs only in the accessor methods it calls for the filter
        // and the namespace.
        return recordOperation(site, accessor, accessor.countNamespace(collection), "count", filter, KIND_OTHER, result);
    }

    public void releaseCollectionCountFiltered() {
        releaseContext();
    }

    /**
     * Starts a count span with a filter.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionCountFiltered(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        Object filter = accessor.filteredCountFilter(collection);
        return recordOperation(site, accessor, accessor.filteredCountNamespace(collection), "count", filter, KIND_OTHER, result);
    }

    public void releaseCollectionEstimatedCount() {
        releaseContext();
    }

    /**
     * Starts a count span with an empty "{}" filter.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionEstimatedCount(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        // The literal "{}" is passed as the argument, so the name reads like a count with an empty
        // filter.
        return recordOperation(site, accessor, accessor.estimatedCountNamespace(collection), "count", "{}", KIND_OTHER, result);
    }

    public void releaseCollectionFindOneAnd() {
        releaseContext();
    }

    /**
     * Starts a findOneAndDelete, findOneAndReplace or findOneAndUpdate span.
     * @param accessor accessor interface
     * @param collection operation instance
     * @param result callback to wrap
     * @return wrapped or original callback
     */
    public Object traceCollectionFindOneAnd(MongoCollectionAccessor accessor, Object collection, Object result) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, result);
        if (site == null) {
            return result;
        }
        String key = accessor.findAndModifyType(collection);
        // If the accessor reports no findAndModify type, nothing is traced and the callback is
        // returned unwrapped.
        if (key == null) {
            return result;
        }
        Object data;
        // findOneAndDelete switches to kind 4 with the delete filter. findOneAndReplace keeps
        // KIND_WRITE with the replacement document. Any other key keeps KIND_WRITE with the update
        // document.
        int kind = KIND_WRITE;
        if (key == "findOneAndDelete") {
            kind = 4;
            data = accessor.findAndDeleteFilter(collection);
        } else if (key == "findOneAndReplace") {
            data = accessor.findAndReplaceDocument(collection);
        } else {
            data = accessor.findAndUpdateDocument(collection);
        }
        return recordOperation(site, accessor, accessor.findAndModifyNamespace(collection), key, data, kind, result);
    }

    public void releaseBulkWrite() {
        releaseContext();
    }

    /**
     * Starts a "bulk write operation" span.
     * @param accessor accessor interface
     * @param collection collection instance
     * @param requests list of write requests
     * @param callback callback to wrap
     * @return wrapped or original callback
     */
    public Object traceBulkWrite(DataAccessor accessor, Object collection, List requests, Object callback) throws IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException {
        SiteState site = currentSite(collection, callback);
        if (site == null) {
            return callback;
        }
        // The name is the KIND_CURSOR label when enabled, then the namespace, then "bulk write
        // operation". newBatchSpan then appends the request count, for example " 2 requests".
        StringBuilder sb = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(KIND_CURSOR)) : new StringBuilder();
        appendNamespace(accessor, collection, sb);
        sb.append("bulk write operation");
        Span span = newBatchSpan(requests, sb);
        site.probe.beginPhase(span, 1 << 12);
        return createFrame(callback, accessor, span, null, 0);
    }

    public void releaseBulkWriteDetailed() {
        releaseContext();
    }

    /**
     * Starts a span named by the number of written objects.
     * @param accessor accessor interface
     * @param collection collection instance
     * @param result written object or list of objects
     * @param bulkRequest callback to wrap
     * @return wrapped or original callback
     */
    public Object traceBulkWriteDetailed(DataAccessor accessor, Object collection, Object result, Object bulkRequest) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        // The argument named result is the object or list being counted, and bulkRequest is the
        // callback that gets wrapped and returned.
        SiteState site = currentSite(collection, bulkRequest);
        if (site == null) {
            return bulkRequest;
        }
        StringBuilder sb = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(KIND_CURSOR)) : new StringBuilder();
        appendNamespace(accessor, collection, sb);
        Span span = createObjectCountSpan(result, site, sb);
        site.probe.beginPhase(span, 1 << 12);
        return createFrame(bulkRequest, accessor, span, null, 0);
    }

    public void releaseCreateFrame() {
        releaseContext();
    }

    private static Object createFrame(Object result, DataAccessor accessor, Span span, Object frameKey, int kind) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException {
        // Without a ProxyFactory the callback is returned unchanged. The frame key and type are
        // only consumed by the factory.
        ProxyFactory proxyFactory = accessor.getProxyFactory();
        if (proxyFactory != null) {
            return proxyFactory.create(result, span, frameKey, kind);
        } else {
            return result;
        }
    }

    /**
     * Called when a wrapped callback completes without error: completes the span (type 0), keeps it pending for the given cursor
     * (type 1), or completes the span pending for the frame's cursor (type 2).
     * @param data wrapped callback
     * @param listenerObject cursor object, if any
     * @param errorDescriptor error, or null if successful
     */
    public void onFrameEvent(Object data, Object listenerObject, Object errorDescriptor) {
        SiteState site = peekSiteState();
        // A missing site state or missing frame data ends the event at once. No timing is finished
        // and no span is touched.
        if (site == null || data == null) {
            return;
        }
        // data must be a FrameDataWrapper, because the cast fails for any other object. Its
        // payload is the span given to createFrame.
        FrameDataWrapper dataWrapper = (FrameDataWrapper) data;
        Span span = (Span) dataWrapper.__ejt_getPayload();
        if (span == null) {
            return;
        }
        // A failed callback returns before finishTiming. Its span is neither published nor parked
        // here.
        if (errorDescriptor != null) {
            return;
        }
        // Timing finishes before the branch, so every successful frame records its timing,
        // including types with no case below.
        ThreadContext.finishTiming(span);
        switch (dataWrapper.__ejt_getType()) {
        case 0:
            completeSpan(site, span);
            break;

        case 1:
            // A type 1 frame with no cursor leaves the span neither parked nor completed.
            if (listenerObject != null) {
                pendingDetails.put(listenerObject, span);
            }
            break;

        case 2:
            // Type 2 acts only when no listener object is given. It unparks the span stored under
            // the wrapper's data and publishes it, so onObjectClosed later finds nothing to
            // complete.
            if (listenerObject == null) {
                Span pending = pendingDetails.remove(dataWrapper.__ejt_getData());
                if (pending != null) {
                    completeSpan(site, pending);
                }
            }
            break;
        }
    }

    /**
     * Records the span and releases it from the context.
     * @param site site state
     * @param span completed span
     */
    protected void completeSpan(SiteState site, Span span) {
        // The span is published first, which records the event and adds to the counters, and then
        // handed to recordNode.
        publishSpan(site, span);
        contextImpl.recordNode(span);
    }

    /**
     * Every public release method in this class delegates here, each handing the site state back
     * with this probe as the owner.
     */
    private void releaseContext() {
        SiteState site = getSiteState();
        site.release(this);
    }

    private SiteState currentSite(Object callbackObj, Object result) {
        // Returns null, which makes callers return the callback untouched, in any of four cases:
        // there is no site state, the site cannot record, the target is null, or the callback is
        // already a FrameDataWrapper. The last check keeps nested interceptions of the same call
        // from wrapping it twice.
        SiteState site = peekSiteState();
        if (site == null || !site.canRecord()) {
            return null;
        }
        if (callbackObj == null) {
            return null;
        }
        if (result instanceof FrameDataWrapper) {
            // Already wrapped, skip
            return null;
        }
        return site;
    }

    /**
     * Called when the span is completed.
     * @param state site state
     * @param span completed span
     */
    @Override
    protected void publishSpan(SiteState state, Span span) {
        // The event is recorded with the span's own kind and gets the span's text as its
        // descriptor. totalDuration then sums wait-kind time, which fillTelemetryData later
        // divides by the count.
        RecordEvent event = contextImpl.recordNodeWithKind(state.probe, span, span.getKind(), null);
        event.setDescriptorObject(contextImpl, span.takeText());
        contextImpl.record(state.probe, event);
        // The count added is the span's own count rather than 1. The duration is summed as a
        // long.
        totalDuration.add(span.getTimeOfKind(MetricsNode.KIND_WAIT));
        callCount.add(span.getCount());
    }

    /**
     * Called when the span is discarded.
     * @param state site state
     * @param span discarded span
     */
    @Override
    protected void discardSpan(SiteState state, Span span) {
        // Only unwinds the site through ProbeRegistry. Neither counter changes, so discarded spans
        // never reach the telemetry averages.
        ProbeRegistry.unwindSite(contextImpl, span);
    }

    @Override
    protected Span createArgSpan(SiteState state, Object arg, StringBuilder name, int kind) {
        String group;
        Span span;
        // For KIND_OTHER, " other operations" is appended to the group. For example, a name of
        // "[db.users] " gives the group "[db.users]  other operations", while other kinds keep the
        // bare name.
        if (kind == KIND_OTHER) {
            group = name.toString() + " other operations";
        } else {
            group = name.toString();
        }
        // The argument is appended to the display name only, so spans that differ only by argument
        // share one group.
        if (arg != null) {
            name.append(arg);
        }
        String fullName = name.toString();
        span = new Span(contextImpl, kind, group, fullName, metaData);
        state.span = span;
        return span;
    }

    @Override
    protected Span createObjectCountSpan(final Object result, SiteState site, StringBuilder sb) {
        // The prefix without the count becomes the group. For example, "[db.users] " with a
        // 3-element list gives the name "[db.users] 3 objects". The span is also stored as
        // site.span.
        int size = countOf(result);
        final String s = sb.toString();
        sb.append(size)
                .append(" objects");
        Span span = new Span(contextImpl, KIND_CURSOR, s, sb.toString(), metaData);
        site.span = span;
        return span;
    }

    /**
     * @param result a single object or a list of objects
     * @return list size, 1 for a single object, 0 for null
     */
    private int countOf(final Object result) {
        // An empty list yields 0, the same as null, and any non-List object counts as one.
        if (result != null) {
            if (result instanceof List) {
                return ((List) result).size();
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    protected Span createOperationSpan(SiteState state, DataAccessor accessor, Object callbackObj, String group, Object arg, int kind,
            String subGroup) {
        // Unlike recordOperation, this stores the new span in state.span.
        Span span = newSpan(accessor, callbackObj, group, arg, kind, subGroup);
        state.span = span;
        return span;
    }

    @NotNull
    private Span newSpan(DataAccessor accessor, Object callbackObj, String group, Object arg, int kind, String subGroup) {
        String name;
        // With detailedNames on, the display name is rebuilt with the detail flag set. Otherwise
        // the undetailed subGroup is reused, so group and name are equal.
        if (this.detailedNames) {
            name = buildName(accessor, callbackObj, group, arg, kind, true);
        } else {
            name = subGroup;
        }
        return new Span(contextImpl, kind, subGroup, name, metaData);
    }

    @Override
    protected Span createBatchSpan(final List requests, SiteState site, StringBuilder customGroupKey) {
        // Same as newBatchSpan but also records the span as site.span.
        Span span = newBatchSpan(requests, customGroupKey);
        site.span = span;
        return span;
    }

    @NotNull
    private Span newBatchSpan(final List requests, StringBuilder sb) {
        // The text before the count is the group. For example, "[db.users] bulk write operation"
        // with 2 requests gives the name "[db.users] bulk write operation 2 requests", and null
        // requests count as 0.
        final String group = sb.toString();
        sb.append(' ')
                .append(requests == null ? 0 : requests.size())
                .append(" requests");
        return new Span(contextImpl, KIND_CURSOR, group, sb.toString(), metaData);
    }
}
