/*
 * Records MongoDB driver calls as timed metric nodes. getInterceptionMethods tells the agent which
 * driver methods to hook and which target method handles each one. The trace* methods run on
 * entry: they build a readable statement, open a Span through an abstract factory and hand it to
 * ProbeRegistry.exitSite. The matching exit* methods then close the node through finishTrace,
 * which calls the subclass hooks discardSpan and publishSpan. Each thread keeps its open node in
 * its own SiteState, reached through the stateHolder thread-local. buildName and appendMap replace
 * values with "?", so calls that differ only in their data produce the same statement text.
 */
package com.torrenex.agent.base.mongo;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply the five abstract Span hooks and may override showKindPrefix, discardSpan,
 * operationName, operationCategory and addMetricDescriptors. Everything else in the trace and exit
 * flow is fixed here.
 */
public abstract class AbstractMongoInterceptor extends AbstractProbe {

	/**
	 * Category codes 0 to 5, in the same order as the keys added in getMetaData. They are passed
	 * as kind to getLabel, to the Span factories and to the Span constructor.
	 */
	public static final int QUERY = 0;
	public static final int RETRIEVE = 1;
	public static final int UPDATE = 2;
	public static final int INSERT = 3;
	public static final int DELETE = 4;
	public static final int OTHER = 5;

	/**
	 * Operation kinds passed to traceKind and traceKindNamed. operationName and operationCategory
	 * translate them: for example, KIND_REMOVE gives no label and category DELETE, and KIND_COUNT
	 * gives label "count" and category QUERY.
	 */
	protected static final int KIND_FIND = 0;
	protected static final int KIND_UPDATE = 1;
	protected static final int KIND_REMOVE = 2;
	protected static final int KIND_COUNT = 3;

    /**
     * Key under which addMetricDescriptors registers the executed-operations count.
     */
    public static final String EXECUTED_OPS_KEY = "eo";
    /**
     * Fixed text that traceBulkWrite appends after the namespace, giving for example "[orders]
     * bulk write operation".
     */
    protected static final String BULK_WRITE_LABEL = "bulk write operation";

	/**
	 * Holds one SiteState per thread, with this probe as its owner. It keeps the open Span between
	 * a trace call and its exit call on the same thread, so entry and exit must run on one thread.
	 */
	private ThreadLocal<SiteState> stateHolder = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new SiteState(this));
	/**
	 * Set only by setConfiguration, and only when the configuration is a MongoPrimitiveConfig. It
	 * stays false until then.
	 */
	boolean detailedNames;

	/**
	 * Per-thread state holding the open Span. unresolved is set by traceIterable when the iterable
	 * matched neither the map-reduce nor the distinct type. exitIterable reads it once and clears
	 * it.
	 */
	protected static class SiteState extends StateHolder<Span> {
		public boolean unresolved;

		/**
		 * Only the stateHolder supplier in the enclosing class creates instances, so each
		 * SiteState is tied to this probe.
		 */
		private SiteState(AbstractProbe probe) {
			super(probe);
		}
	}

	/**
	 * enabled goes to AbstractProbe unchanged. No per-thread state is created here; that happens
	 * through stateHolder when a thread first asks for it.
	 */
	public AbstractMongoInterceptor(boolean enabled) {
		super(enabled);
	}

	/**
	 * Returns null while the probe context is disabled, and every trace* method then records
	 * nothing. Exit methods call getSiteState() directly, because finishTrace copes with no open node.
	 */
	protected SiteState peekSiteState() {
		if(contextImpl.isActive()) {
			return getSiteState();
		}
		return null;
	}

	/**
	 * Does not check whether the probe context is active, so an exit method reaches the same
	 * per-thread state its entry used, even if the context changed in between.
	 */
	public SiteState getSiteState() {
		return stateHolder.get();
	}

    /**
     * Builds the "MongoDB" descriptor with its builder flags. It adds the six category keys in the
     * order QUERY to OTHER, then lets addMetricDescriptors add the metrics.
     */
    @Override
	public ProbeDescriptor getMetaData() {

        ProbeDescriptor result = ProbeDescriptor.create("MongoDB").setHotspot(true).setCached(true).setLegacy(true).setControlObject(false);

		 String[] keys = {
			 "Query",
	         "Retrieve data",
			 "Update",
			 "Insert",
			 "Delete",
			 "Other"
	     };

		result.addKeys(keys);
		// Subclasses can override addMetricDescriptors to change the metrics without touching the
		// key list.
		addMetricDescriptors(result);

		return result;
	}

	/**
	 * Registers two int metrics: the operation count under EXECUTED_OPS_KEY and the average
	 * duration under key "at".
	 */
	protected void addMetricDescriptors(ProbeDescriptor result) {
		result.addIntDescriptor("Executed Operations", MetricType.COUNT, 0, EXECUTED_OPS_KEY, true);
		result.addIntDescriptor("Average Operation Execution Time", MetricType.DURATION, 0, "at", true);
	}

	/**
	 * Each entry names a driver class (in dotted or slash form), a method with its JVM descriptor,
	 * a flag word and a target method name, and all are scoped to MONGO_SYNC. Many entries cover
	 * the same operation across driver packages and overloads. Where a signature adds a leading
	 * ClientSession parameter, the enter index moves from 0 to 1, so the same filter or document
	 * argument is picked; for example, updateOne(Bson, Bson, UpdateOptions) uses 0 and its session
	 * overload uses 1.
	 */
	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// Only the command entries, DB.command and the DefaultServerConnection.command overloads,
		// use these base flags. Every other entry uses asyncFlags.
		long baseFlags = 24832L;
		// The bitwise OR keeps every base bit and adds one bit above the 32-bit range, which is
		// why both values are long.
		long asyncFlags = baseFlags | 0x800000000L;
		// Built before the array because it appears in the array and is also the enter hook of the
		// estimatedDocumentCount entry. That entry refers to this exact object, so both places
		// must share the one instance.
		InterceptionDefinition countDefinition = new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeCount", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/internal/client/model/CountStrategy;)J",
				asyncFlags).setEnterParameterIndices(
			new int[] { 1 }).setTargetMethodName("queryOp_3").setScope(InstrumentedLibrary.MONGO_SYNC);
		// Entries share target names. Every update, replace, executeUpdate and executeReplaceOne
		// variant goes to "queryOp_1", and every getMore goes to "retrieve" with no enter indices.
		// findAndModify passes indices 0 and 3: the query and the boolean at position 3, which
		// matches traceFindAndModify's query and remove parameters. estimatedDocumentCount passes
		// no indices and depends on countDefinition through setEnterHooks.
		return new InterceptionDefinition[] {
				new InterceptionDefinition("com/mongodb/DBPort", "go", "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
					asyncFlags).setEnterParameterIndices(new int[] {
						0, 1
				}).setTargetMethodName("go").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com/mongodb/DBPort", "call", "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
					asyncFlags).setEnterParameterIndices(new int[] {
						0, 1
				}).setTargetMethodName("go").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DB", "command", "(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;",
					baseFlags).setEnterParameterIndices(new int[] {
						0
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.connection.DefaultServerConnection", "command", "(Ljava/lang/String;Lorg/bson/BsonDocument;ZLorg/bson/FieldNameValidator;Lorg/bson/codecs/Decoder;)Ljava/lang/Object;",
					baseFlags).setEnterParameterIndices(new int[] {
						1
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.connection.DefaultServerConnection",
					"command", "(Ljava/lang/String;Lorg/bson/BsonDocument;" +
					"Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/session/SessionContext;ZLcom/mongodb/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
					baseFlags).setEnterParameterIndices(new int[] {
						1
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.internal.connection.DefaultServerConnection",
					"command", "(Ljava/lang/String;Lorg/bson/BsonDocument;" +
					"Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/session/SessionContext;ZLcom/mongodb/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
					baseFlags).setEnterParameterIndices(new int[] {
						1
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.internal.connection.DefaultServerConnection",
					"command", "(Ljava/lang/String;Lorg/bson/BsonDocument;" +
					"Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;" +
					"Lcom/mongodb/internal/session/SessionContext;ZLcom/mongodb/internal/connection/SplittablePayload;Lorg/bson/FieldNameValidator;" +
					")Ljava/lang/Object;",
					baseFlags).setEnterParameterIndices(new int[] {
						1
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.internal.connection.DefaultServerConnection",
					"command", "(Ljava/lang/String;Lorg/bson/BsonDocument;" +
					"Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;" +
					"Lcom/mongodb/internal/session/SessionContext;Lcom/mongodb/ServerApi;ZLcom/mongodb/internal/connection/SplittablePayload;Lorg/bson/FieldNameValidator;" +
					")Ljava/lang/Object;",
					baseFlags).setEnterParameterIndices(new int[] {
						1
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.internal.connection.DefaultServerConnection",
					"command", "(Ljava/lang/String;Lorg/bson/BsonDocument;" +
						"Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;" +
						"Lcom/mongodb/internal/session/SessionContext;Lcom/mongodb/ServerApi;Lcom/mongodb/RequestContext;ZLcom/mongodb/internal/connection/SplittablePayload;Lorg/bson/FieldNameValidator;" +
						")Ljava/lang/Object;",
					baseFlags).setEnterParameterIndices(new int[] {
						1
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.internal.connection.DefaultServerConnection",
					"command", "(Ljava/lang/String;Lorg/bson/BsonDocument;" +
					"Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;" +
					"Lcom/mongodb/internal/binding/BindingContext;ZLcom/mongodb/internal/connection/SplittablePayload;Lorg/bson/FieldNameValidator;" +
					")Ljava/lang/Object;",
					baseFlags).setEnterParameterIndices(new int[] {
						1
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.internal.connection.DefaultServerConnection",
					"command", "(Ljava/lang/String;Lorg/bson/BsonDocument;" +
					"Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;" +
					"Lcom/mongodb/internal/connection/OperationContext;ZLcom/mongodb/internal/connection/SplittablePayload;Lorg/bson/FieldNameValidator;" +
					")Ljava/lang/Object;",
					baseFlags).setEnterParameterIndices(new int[] {
						1
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.internal.connection.DefaultServerConnection",
					"command", "(Ljava/lang/String;Lorg/bson/BsonDocument;" +
					"Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;" +
					"Lcom/mongodb/internal/connection/OperationContext;ZLcom/mongodb/internal/connection/MessageSequences;)Ljava/lang/Object;",
					baseFlags).setEnterParameterIndices(new int[] {
						1
				}).setTargetMethodName("command").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.operation.QueryBatchCursor",
						"getMore", "()V", asyncFlags).setTargetMethodName("retrieve").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.internal.operation.QueryBatchCursor",
						"getMore", "()V", asyncFlags).setTargetMethodName("retrieve").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.internal.operation.CommandBatchCursor",
						"getMore", "()V", asyncFlags).setTargetMethodName("retrieve").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.internal.operation.CommandCursor",
						"getMore", "(Lcom/mongodb/internal/connection/OperationContext;)V", asyncFlags).setTargetMethodName("retrieve").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "__find", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;" +
					"IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;",
					asyncFlags).setEnterParameterIndices(new int[] {
						0
				}).setTargetMethodName("queryOp_0").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "find", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;" +
					"Lcom/mongodb/DBEncoder;)Lcom/mongodb/QueryResultIterator;", asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("queryOp_0").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.operation.FindOperation", "execute", "(Lcom/mongodb/binding/ReadBinding;)Lcom/mongodb/operation/BatchCursor;",
						asyncFlags).setTargetMethodName("find_0").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.internal.operation.FindOperation", "execute", "(Lcom/mongodb/internal/binding/ReadBinding;)Lcom/mongodb/internal/operation/BatchCursor;",
						asyncFlags).setTargetMethodName("find_0").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.internal.operation.FindOperation", "execute", "(Lcom/mongodb/internal/binding/ReadBinding;Lcom/mongodb/internal/connection/OperationContext;)Lcom/mongodb/internal/operation/BatchCursor;",
						asyncFlags).setTargetMethodName("find_0").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
					asyncFlags).setEnterParameterIndices(new int[] {
						0
				}).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateOne", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateMany", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;" +
						"Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;" +
						"Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;" +
						"Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),


				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "replaceOne", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeReplaceOne", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeReplaceOne", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("queryOp_1").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "remove", "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
					asyncFlags).setEnterParameterIndices(new int[] {
						0
				}).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "remove", "(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "remove","(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "remove","(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteOne", "(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteMany", "(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteOne", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteMany", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteOne", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteMany", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeDelete", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeDelete", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("queryOp_2").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBCollection", "getCount", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J",
					asyncFlags).setEnterParameterIndices(new int[] {
						0
				}).setTargetMethodName("queryOp_3").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBCollection", "getCount", "(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionCountOptions;)J",
					asyncFlags).setEnterParameterIndices(new int[] {
						0
				}).setTargetMethodName("queryOp_3").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "count", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("queryOp_3").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "count", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("queryOp_3").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeCount", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("queryOp_3").setScope(InstrumentedLibrary.MONGO_SYNC),
				countDefinition,
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeCount", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("queryOp_3").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "estimatedDocumentCount", "(Lcom/mongodb/client/model/EstimatedDocumentCountOptions;)J",
					asyncFlags).setTargetMethodName("estimatedCount").setScope(InstrumentedLibrary.MONGO_SYNC).setEnterHooks(new DefinitionDependency[] { countDefinition }),

				new InterceptionDefinition("com.mongodb.DBCollection", "findAndModify", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;",
					asyncFlags).setEnterParameterIndices(new int[] {
						0, 3
				}).setTargetMethodName("findAndModify").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("findOneAndUpdate").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("findOneAndReplace").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("findOneAndDelete").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndUpdate", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndUpdate").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndReplace", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndReplace").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndDelete", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndDelete").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndUpdate", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndUpdate").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndReplace", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndReplace").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndDelete", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndDelete").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndUpdate", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndUpdate").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndReplace", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndReplace").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndDelete", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndDelete").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndUpdate", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("findOneAndUpdate").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce", "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("mapReduce").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce", "(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("mapReduce").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MapReduceIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;",
						asyncFlags).setTargetMethodName("mapReduceIterator").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MapReduceIterableImpl", "forEach", "(Lcom/mongodb/Block;)V",
						asyncFlags).setTargetMethodName("mapReduceIterator").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DistinctIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;",
						asyncFlags).setTargetMethodName("distinctIterator").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DistinctIterableImpl", "forEach", "(Lcom/mongodb/Block;)V",
						asyncFlags).setTargetMethodName("distinctIterator").setScope(InstrumentedLibrary.MONGO_SYNC),


				new InterceptionDefinition("com.mongodb.MongoIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;",
						asyncFlags).setTargetMethodName("mongoIterableImpl").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;",
						asyncFlags).setTargetMethodName("mongoIterableImpl").setScope(InstrumentedLibrary.MONGO_SYNC),


				new InterceptionDefinition("com.mongodb.DBCollection", "group", "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("groupCommand").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "group", "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName("group").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "insert", "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
					asyncFlags).setEnterParameterIndices(new int[] {
						0
				}).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "insert", "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "insert", "(Ljava/util/List;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;",
					asyncFlags).setEnterParameterIndices(
								new int[] { 0 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertMany", "(Ljava/util/List;)V",
					asyncFlags).setEnterParameterIndices(new int[] {
					0
				}).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertOne", "(Ljava/lang/Object;)V",
					asyncFlags).setEnterParameterIndices(new int[] {
					0
				}).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertMany", "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertOne", "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertMany", "(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertOne", "(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertMany", "(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertOne", "(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertMany", "(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertOne", "(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertMany", "(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)Lcom/mongodb/client/result/InsertManyResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertOne", "(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("insert").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBCollection", "aggregate", "(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("aggregate").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "aggregate", "(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("aggregate").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "aggregate", "(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;",
				asyncFlags).setEnterParameterIndices(
				new int[] { 0 }).setTargetMethodName("aggregate").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "executeBulkWriteOperation", "(ZLjava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/BulkWriteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("bulk").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBCollection", "executeBulkWriteOperation", "(ZLjava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 1 }).setTargetMethodName("bulk").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBCollection", "executeBulkWriteOperation", "(ZLjava/lang/Boolean;Ljava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 2 }).setTargetMethodName("bulk").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
					asyncFlags).setEnterParameterIndices(
					new int[] { 0 }).setTargetMethodName("bulk").setScope(InstrumentedLibrary.MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "bulkWrite", "(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("bulk").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeBulkWrite", "(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("bulk").setScope(InstrumentedLibrary.MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeBulkWrite", "(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
						asyncFlags).setEnterParameterIndices(
						new int[] { 1 }).setTargetMethodName("bulk").setScope(InstrumentedLibrary.MONGO_SYNC)
		};
	}

	/**
	 * Handles the message-level path, which needs ExtendedAccessor for the header and body
	 * getters. The header gives the category through categoryOf, the body becomes the span
	 * argument, and collection is named through appendNamespace.
	 */
	public void traceRead(ExtendedAccessor accessor, Object aThis, Object query, Object collection) {
		SiteState da = peekSiteState();
		if(da != null) {
			// A null aThis, or canRecord returning false, skips all string building and opens no
			// Span. The later exit call then finds nothing to close.
			if(aThis != null && da.canRecord()) {
				// The header is used only to derive the category; it is not printed.
				Object commandName = accessor.getMessageHeader(query);
				// The body is passed raw to createArgSpan, so no masking from buildName applies on
				// this path.
				Object commandValue = accessor.getMessageQuery(query);
				// For example, a header whose opcode is 2004 gives QUERY, and a null header or an
				// unmapped opcode gives OTHER.
				int operationCode = categoryOf(accessor, commandName);
				// The statement always begins with the optional category prefix, followed by
				// "[collection] ", and createArgSpan appends the rest.
				StringBuilder statement = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(operationCode)) : new StringBuilder();
				appendNamespace(accessor, collection, statement);
				// The builder is passed still open, holding "[collection] " and, if enabled, the
				// category label in front.
				Span context = createArgSpan(da, commandValue, statement, operationCode);
				// The new Span goes to the registry for this context. exitRead later closes
				// whatever node takeNode returns for this thread.
				ProbeRegistry.exitSite(contextImpl, context);
			}
		}
	}

	/**
	 * Calls finishTrace without checking whether traceRead recorded anything. If takeNode returns
	 * null, finishTrace does nothing.
	 */
	public void exitRead() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * The collection is fixed to "$cmd", which makes buildName drop the label and print the
	 * small integers 0, 1 and -1 literally. For example, {isMaster: 1} becomes "[$cmd] {isMaster:
	 * 1}" and {find: "users"} becomes "[$cmd] {find: ?}".
	 */
	public void traceCommand(DataAccessor accessor, Object record) {
		SiteState da = peekSiteState();
		if(da != null) {
			// The prefix is null and the kind is QUERY. For "$cmd", buildName would drop any label
			// anyway, so only the masked command document follows "[$cmd] ".
			recordOperation(da, accessor, "$cmd", null, record, QUERY);
		}
	}

	/**
	 * Pairs with traceCommand and closes the node it opened, if any.
	 */
	public void exitCommand() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * The base returns false, so every statement starts with "[". A subclass returning true puts
	 * getLabel's text for the category in front of every statement built in this class.
	 */
	protected boolean showKindPrefix() {
		return false;
	}

	/**
	 * The filter object goes to createObjectCountSpan unformatted, so no masking from
	 * buildName applies here.
	 */
	public void traceFind(DataAccessor accessor, Object aThis, Object filter) {
		SiteState da = peekSiteState();
		if(da != null) {
			// Without a target object there is no collection to name, so nothing is opened.
			if(aThis != null && da.canRecord()) {
				StringBuilder statement = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(KIND_COUNT)) : new StringBuilder();
				// aThis itself is passed as the collection, and appendNamespace resolves it
				// through the accessor or falls back to "<unknown>".
				appendNamespace(accessor, aThis, statement);
				Span context = createObjectCountSpan(filter, da, statement);
				ProbeRegistry.exitSite(contextImpl, context);
			}
		}
	}

	/**
	 * Pairs with traceFind.
	 */
	public void exitFind() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * kind is a KIND_ constant. For example, KIND_FIND on "users" with {age: 30} gives "[users]
	 * find {age: ?}" in category QUERY. KIND_UPDATE with {active: 1} has no label, so the small
	 * integer shows: "[users] {active: 1}" in category UPDATE.
	 */
	public void traceKind(int kind, DataAccessor accessor, Object aThis, Object param) {
		SiteState da = peekSiteState();
		if(da != null) {
			recordOperation(da, accessor, aThis, operationName(kind), param, operationCategory(kind));
		}
	}

	/**
	 * Shared exit for traceKind.
	 */
	public void exitOperation() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	public void traceCount(DataAccessor accessor, Object aThis) {
		SiteState da = peekSiteState();
		if(da != null) {
			// The value is the string "{}", not a Map, so appendValue prints it as is, giving
			// "[users] count {}".
			recordOperation(da, accessor, aThis, "count", "{}", QUERY);
		}
	}

	/**
	 * Pairs with traceCount.
	 */
	public void exitCount() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * Reads the collection name and filter from the join object through the accessor instead of
	 * from a target collection.
	 */
	public void traceKindNamed(int kind, DataAccessor accessor, Object join) {
		SiteState da = peekSiteState();
		if(da != null) {
			// A null name here makes recordOperation skip recording.
			String collectionName = accessor.getTargetCollectionName(join);
			Object value = accessor.getTargetFilter(join);
			recordOperation(da, accessor, collectionName, operationName(kind), value, operationCategory(kind));
		}
	}

	/**
	 * Pairs with traceKindNamed.
	 */
	public void exitKindNamed() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * remove chooses the category: true gives DELETE and false gives UPDATE. The label is
	 * "findAndModify" in both cases.
	 */
	public void traceFindAndModify(DataAccessor accessor, Object aThis, Object query, boolean remove) {
		SiteState da = peekSiteState();
		if(da != null) {
			recordOperation(da, accessor, aThis, "findAndModify", query, remove ? DELETE : UPDATE);
		}
	}

	/**
	 * Pairs with traceFindAndModify.
	 */
	public void exitFindAndModify() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * Recorded as UPDATE with label "findOneAndUpdate". query is the filter chosen by the
	 * interception's enter index.
	 */
	public void traceFindOneAndUpdate(DataAccessor accessor, Object aThis, Object query) {
		SiteState da = peekSiteState();
		if(da != null) {
			recordOperation(da, accessor, aThis, "findOneAndUpdate", query, UPDATE);
		}
	}

	/**
	 * Pairs with traceFindOneAndUpdate.
	 */
	public void exitFindOneAndUpdate() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * Recorded as UPDATE with label "findOneAndReplace". Only the filter is formatted, not the
	 * replacement document.
	 */
	public void traceFindOneAndReplace(DataAccessor accessor, Object aThis, Object query) {
		SiteState da = peekSiteState();
		if(da != null) {
			recordOperation(da, accessor, aThis, "findOneAndReplace", query, UPDATE);
		}
	}

	/**
	 * Pairs with traceFindOneAndReplace.
	 */
	public void exitFindOneAndReplace() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * Recorded as DELETE with label "findOneAndDelete".
	 */
	public void traceFindOneAndDelete(DataAccessor accessor, Object aThis, Object query) {
		SiteState da = peekSiteState();
		if(da != null) {
			recordOperation(da, accessor, aThis, "findOneAndDelete", query, DELETE);
		}
	}

	/**
	 * Pairs with traceFindOneAndDelete.
	 */
	public void exitFindOneAndDelete() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	public void traceMapReduce(ExtendedAccessor accessor, Object collection, Object cmd) {
		SiteState da = peekSiteState();
		if(da != null) {
			Object query;
			// A Map command supplies its "query" entry, which is null if absent. buildName prints
			// a null value as {}, giving for example "[logs] mapReduce {}".
			if(cmd instanceof Map) {
				query = ((Map<?, ?>)cmd).get("query");
			}
			else {
				// Any other command type is asked through the accessor, which is why this method
				// takes an ExtendedAccessor.
				query = accessor.getMapReduceQuery(cmd);
			}
			recordOperation(da, accessor, collection, "mapReduce", query, QUERY);
		}
	}

	/**
	 * Pairs with traceMapReduce.
	 */
	public void exitMapReduce() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * Entry for the iterable-based map-reduce path; recordMapReduce does the work.
	 */
	public void traceMapReduceIterable(DataAccessor accessor, Object iterable) {
		SiteState da = peekSiteState();
		if(da != null) {
			recordMapReduce(da, accessor, iterable);
		}
	}

	/**
	 * Pairs with traceMapReduceIterable.
	 */
	public void exitMapReduceIterable() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * Shared by traceMapReduceIterable and traceIterable. A null iterable, a refusing state or a
	 * null collection name records nothing.
	 */
	private void recordMapReduce(SiteState da, DataAccessor accessor, Object iterable) {
		if(iterable != null && da.canRecord()) {
			String collection = accessor.getMapReduceCollectionName(iterable);
			if(collection != null) {
				Object value = accessor.getMapReduceFilter(iterable);
				String label = "mapReduce";
				int kind = QUERY;
				// histogramOnly is false, so a Map filter is masked value by value.
				String statement = buildName(accessor, collection, label, value, kind, false);
				Span context = createOperationSpan(da, accessor, collection, label, value,
					kind, statement);
				ProbeRegistry.exitSite(contextImpl, context);
			}
		}
	}

	/**
	 * Entry for the distinct iterable path; recordDistinct does the work.
	 */
	public void traceDistinct(DataAccessor accessor, Object iterable) {
		SiteState da = peekSiteState();
		if(da != null) {
			recordDistinct(da, accessor, iterable);
		}
	}

	/**
	 * Pairs with traceDistinct.
	 */
	public void exitDistinct() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * Same flow as recordMapReduce, except that the label carries the field name.
	 */
	private void recordDistinct(SiteState da, DataAccessor accessor, Object iterable) {
		if(iterable != null && da.canRecord()) {
			String collection = accessor.getDistinctCollectionName(iterable);
			if(collection != null) {
				Object value = accessor.getDistinctFilter(iterable);
				int kind = QUERY;
				// For example, field "city" with filter {country: "x"} on "people" gives "[people]
				// distinct city {country: ?}".
				String label = distinctLabel(accessor.getDistinctFieldName(iterable));
				String statement = buildName(accessor, collection, label, value, kind, false);
				Span context = createOperationSpan(da, accessor, collection, label, value,
					kind, statement);
				ProbeRegistry.exitSite(contextImpl, context);
			}
		}
	}

	/**
	 * A null field gives the bare label "distinct".
	 */
	@NotNull
	protected static String distinctLabel(String field) {
		return field != null ? "distinct " + field : "distinct";
	}

	/**
	 * Dispatches on the suffix of the runtime class name, so a class with either suffix matches
	 * whatever its package is. Any other iterable only sets unresolved. A null iterable or an
	 * inactive context does neither.
	 */
	public void traceIterable(DataAccessor accessor, Object iterable) {
		SiteState da = peekSiteState();
		if(da != null && iterable != null) {
			String cn = iterable.getClass().getName();
			if(cn.endsWith("MapReduceIterableImpl")) {
				recordMapReduce(da, accessor, iterable);
			}
			else if(cn.endsWith("DistinctIterableImpl")) {
				recordDistinct(da, accessor, iterable);
			}
			else {
				// No Span is opened here; the flag tells exitIterable to skip finishTrace for this
				// call.
				da.unresolved = true;
			}
		}
	}

	/**
	 * Pairs with traceIterable.
	 */
	public void exitIterable() {
		SiteState da = getSiteState();
		// The flag is read and cleared before deciding, so it affects only this one exit.
		boolean wasUnresolved = da.unresolved;
		da.unresolved = false;
		// When the flag was set, traceIterable opened nothing, so finishTrace is not called.
		if(!wasUnresolved) {
			finishTrace(da);
		}
	}

    /**
     * Uses the "key" entry when keys is a Map. That entry is null if absent, which prints as "{}".
     * Any other keys value leaves the empty-string default.
     */
    public void traceGroup(DataAccessor accessor, Object collection, Object keys) {
		SiteState da = peekSiteState();
		if(da != null) {
			Object value = "";
			if(keys instanceof Map) {
				value = ((Map<?, ?>)keys).get("key");
			}
            // With the default empty value, the result is "[c] group" with no trailing space and
            // nothing after the label.
            recordOperation(da, accessor, collection, "group", value, QUERY);
		}
	}

	/**
	 * Pairs with traceGroup.
	 */
	public void exitGroup() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

    /**
     * The group key is read through the ExtendedAccessor rather than from a Map.
     */
    public void traceGroupCommand(ExtendedAccessor accessor, Object collection, Object command) {
		SiteState da = peekSiteState();
		if(da != null) {
            recordOperation(da, accessor, collection, "group", accessor.getGroupKey(command), QUERY);
		}
	}

	/**
	 * Pairs with traceGroupCommand.
	 */
	public void exitGroupCommand() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	public void traceAggregate(DataAccessor accessor, Object collection, Object query) {
		SiteState da = peekSiteState();
		if(da != null) {
            // A List pipeline is formatted element by element in buildName, each stage masked on
            // its own.
            recordOperation(da, accessor, collection, "aggregate", query, QUERY);
		}
	}

	/**
	 * Pairs with traceAggregate.
	 */
	public void exitAggregate() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * Bypasses buildName. The statement ends in the fixed bulk label, and the operation list
	 * goes to createBatchSpan unformatted.
	 */
	public void traceBulkWrite(DataAccessor accessor, Object aThis, List query) {
		SiteState da = peekSiteState();
		// One combined condition: an inactive context, a null aThis or a refusing state all skip
		// recording.
		if(da != null && aThis != null && da.canRecord()) {
			StringBuilder statement = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(KIND_COUNT)) : new StringBuilder();
			appendNamespace(accessor, aThis, statement);
			statement.append(BULK_WRITE_LABEL);
			// The whole operation list goes to the factory. The statement itself does not list the
			// operations.
			Span context = createBatchSpan(query, da, statement);
			ProbeRegistry.exitSite(contextImpl, context);
		}
	}

	/**
	 * Records only the collection. createArgSpan gets a null command, so no document contents
	 * reach the span, and the span is tagged RETRIEVE.
	 */
	public void traceInsert(ExtendedAccessor accessor, Object aThis) {
		SiteState da = peekSiteState();
		if(da != null) {
			if(aThis != null && da.canRecord()) {
				// The collection is read from aThis through the ExtendedAccessor before namespace
				// resolution.
				Object collection = accessor.getSourceCollectionName(aThis);
				StringBuilder statement = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(RETRIEVE)) : new StringBuilder();
				appendNamespace(accessor, collection, statement);
				Span context = createArgSpan(da, null, statement, RETRIEVE);
				ProbeRegistry.exitSite(contextImpl, context);
			}
		}
	}

	/**
	 * Pairs with traceInsert.
	 */
	public void exitInsert() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

	/**
	 * Pairs with traceBulkWrite.
	 */
	public void exitBulkWrite() {
		SiteState da = getSiteState();
		finishTrace(da);
	}

   /**
    * Called by finishTrace once per closed Span, after discardSpan, with contextImpl already
    * attached.
    */
   protected abstract void publishSpan(SiteState da, Span context);

	/**
	 * command is null when called from traceInsert, and a raw message body when called from
	 * traceRead.
	 */
	protected abstract Span createArgSpan(SiteState da, Object command, StringBuilder statement, int kind);

	/**
	 * value is the raw filter from traceFind and may be null.
	 */
	protected abstract Span createObjectCountSpan(Object value, SiteState da, StringBuilder statement);

	/**
	 * statement is already built by buildName. collection is whatever the caller passed: a String
	 * name, a collection object or another value.
	 */
	protected abstract Span createOperationSpan(SiteState da, DataAccessor accessor, Object collection,
			String prefix, Object value, int kind, String statement);

	/**
	 * operations is the raw list handed to traceBulkWrite. statement ends in BULK_WRITE_LABEL.
	 */
	protected abstract Span createBatchSpan(List operations, SiteState da, StringBuilder statement);

	/**
	 * Takes the open Span back from the state. A null result means nothing was opened, and the
	 * method returns.
	 */
	private void finishTrace(SiteState da) {
		Span context = da.takeNode(this);
		if(context != null) {
			// The context is attached before either hook runs, so discardSpan and publishSpan both
			// see it.
			context.setAttachedValue(contextImpl);
			discardSpan(da, context);
			publishSpan(da, context);
		}
	}

	/**
	 * Hook that runs before publishSpan. It does nothing by default.
	 */
	protected void discardSpan(SiteState da, Span context) {
	}

	/**
	 * Only find and count have labels. Every other kind returns null, and buildName then
	 * writes no label.
	 */
	protected String operationName(int kind) {
		switch(kind) {
			case KIND_FIND:
				return "find";
			case KIND_COUNT:
				return "count";
			default:
				return null;
		}
	}

	/**
	 * KIND_FIND, KIND_COUNT and any unknown kind fall to QUERY.
	 */
	protected int operationCategory(int kind) {
		switch(kind) {
			case KIND_UPDATE:
				return UPDATE;
			case KIND_REMOVE:
				return DELETE;
			default:
				return QUERY;
		}
	}

	/**
	 * Common path for most trace methods. A null collection or a refusing state records nothing;
	 * otherwise the masked statement is built and the Span is opened and handed to exitSite.
	 */
	private void recordOperation(SiteState da, DataAccessor accessor, Object collection,
			String prefix, Object value, int kind) {
		if(collection != null && da.canRecord()) {
			// histogramOnly is false on every call in this class, so Map values are always masked
			// here.
			String statement = buildName(accessor, collection, prefix, value, kind, false);
			Span context = createOperationSpan(da, accessor, collection, prefix,
				value, kind, statement);
			ProbeRegistry.exitSite(contextImpl, context);
		}
	}

	/**
	 * Worked example with showKindPrefix false: collection "users", prefix "find" and value {name: "x",
	 * age: {$gt: 5}} give "[users] find {name: ?, age: {$gt: ?}}". A List value becomes a
	 * bracketed, comma-separated list of the formatted elements, for example "[orders] aggregate
	 * [{$match: {status: ?}}, {$limit: ?}]".
	 */
	protected String buildName(DataAccessor accessor, Object collectionName, String prefix, Object value, int kind, boolean histogramOnly) {
		StringBuilder statement = showKindPrefix() ? new StringBuilder(metaData.getSettings().getLabel(kind)) : new StringBuilder();
		String pcn = appendNamespace(accessor, collectionName, statement);
		// For "$cmd" and "system." collections the label is dropped. Because prefix is then null,
		// appendMap also prints the integers 0, 1 and -1 literally. pcn is never null, since
		// appendNamespace falls back to "<unknown>".
		if(pcn.equals("$cmd") || pcn.startsWith("system.")) {
			// Setting prefix to null also switches appendMap to show small integers literally.
			prefix = null;
		}
		if(prefix != null) {
			statement.append(prefix);
			// No space is added before an empty-string value, so a label followed by "" ends
			// without a trailing blank.
			if(!"".equals(value)) {
				statement.append(" ");
			}
		}
		Object command = value;
		// A List is formatted one level deep. Each element goes through appendValue, so a List
		// nested inside it prints through toString.
		if(command instanceof List) {
			statement.append('[');
			boolean first = true;
			for(Object c : (List)command) {
				if(first) {
					first = false;
				}
				else {
					statement.append(", ");
				}
				// The same prefix is passed, so the small-integer rule applies to list elements
				// too.
				appendValue(prefix, c, histogramOnly, statement);
			}
			statement.append(']');
		}
		else {
			appendValue(prefix, command, histogramOnly, statement);
		}
		return statement.toString();
	}

	/**
	 * With histogramOnly true, a Map prints through its own toString and no value is masked. A
	 * null value prints "{}" either way.
	 */
	private void appendValue(String prefix, Object command, boolean histogramOnly, StringBuilder statement) {
		if(!histogramOnly && command instanceof Map) {
			appendMap((Map<?, ?>)command, prefix, statement);
		}
		else if(command == null) {
			statement.append("{}");
		}
		else {
			statement.append(command);
		}
	}

	/**
	 * Keys are printed as they are and nested Maps recurse, so the structure stays while scalar
	 * values become "?". A List inside a Map counts as a scalar, so {tags: [..]} shows "tags: ?".
	 * Keys appear in the map's iteration order.
	 */
	private void appendMap(Map<?, ?> map, String prefix, StringBuilder statement) {
		statement.append("{");
		boolean first = true;
		Set<? extends Map.Entry<?, ?>> entries = map.entrySet();
		for(Map.Entry<?, ?> entry : entries) {
			if(!first) {
				statement.append(", ");
			}
			else {
				first = false;
			}
			statement.append(entry.getKey());
			statement.append(": ");
			Object subvalue = entry.getValue();
			if(subvalue instanceof Map) {
				appendMap((Map<?, ?>)subvalue, prefix, statement);
			}
			else {
				// For example, with a null prefix, {count: "users", limit: 1} gives "{count: ?,
				// limit: 1}".
				if(prefix == null && isSmallInt(subvalue)) {
					statement.append(subvalue);
				}
				else {
					statement.append("?");
				}
			}
		}
		statement.append("}");
	}

	/**
	 * Only a boxed Integer qualifies, so a Long or Double equal to 1 still prints "?".
	 */
	private boolean isSmallInt(Object o) {
		if(o instanceof Integer) {
			int value = (Integer)o;
			return value == 0 || value == 1 || value == -1;
		}
		return false;
	}

	/**
	 * Resolves the name in this order: a String is used directly; a recognized collection object
	 * asks the accessor; otherwise an ExtendedAccessor may resolve it. If all of these fail or
	 * yield null, "<unknown>" is written and returned.
	 */
	protected String appendNamespace(DataAccessor interfaceAccessor, Object collectionName, StringBuilder b) {
		b.append("[");
		String name = null;
		if(collectionName != null) {
			if(collectionName instanceof String) {
				name = (String)collectionName;
			}
			else if(interfaceAccessor.isCollection(collectionName)) {
				name = interfaceAccessor.getCollectionName(collectionName);
			}
			else if(interfaceAccessor instanceof ExtendedAccessor) {
				name = ((ExtendedAccessor)interfaceAccessor).resolveCollectionName(collectionName);
			}
		}
		if(name != null) {
			b.append(name);
		}
		else {
			name = "<unknown>";
			b.append(name);
		}
		// The trailing space lets callers append a label or value without adding their own
		// separator.
		b.append("] ");
		// The returned name lets buildName test for "$cmd" and the "system." prefix.
		return name;
	}

    private int categoryOf(ExtendedAccessor accessor, Object data) {
        if(data == null) {
            return OTHER;
        }
        // The accessor may return null for a header it cannot read; that case maps to OTHER.
        Integer code = accessor.getOpCode(data);
        if(code == null) {
            return OTHER;
        }
        // wire protocol opcodes
        switch(code) {
            // Only these five opcodes map to a named category; for example, 2003 falls to OTHER.
            case 2001:
                return UPDATE;
            case 2002:
                return INSERT;
            case 2004:
                return QUERY;
            case 2005:
                return RETRIEVE;
            case 2006:
                return DELETE;
            default:
                return OTHER;
        }
    }

	/**
	 * A MetricsNode that carries its category kind and the statement text. Its payload name is the
	 * category label joined directly to prefix when a descriptor is given, or the bare prefix when
	 * md is null.
	 */
	protected static class Span extends MetricsNode {

		private int kind;
		private String text;


		public Span(ProbeContext ctx, int kind, String prefix, String text, ProbeDescriptor md) {
			// The label and prefix are joined with no separator, so any spacing must already be in
			// prefix.
			super(ctx, md == null ? prefix : md.getSettings().getLabel(kind) + prefix);
			this.kind = kind;
			this.text = text;
		}

		protected int getKind() {
			return kind;
		}

		@Override
		public int getTypeCode() {
			// Every Span instance returns the same fixed type code.
			return -35;
		}

		/**
		 * Returns the text once. Later calls return null until reuse sets new text.
		 */
		public String takeText() {
			String result= text;
			text = null;
			return result;
		}

		/**
		 * Resets an existing node in place with the same naming rule as the constructor, then
		 * returns this. The payload is replaced through setPayloadByName instead of building a new
		 * node.
		 */
		public Span reuse(ProbeContext ctx, int kind, String prefix, String text,
			ProbeDescriptor md) {
			this.kind = kind;
			this.text = text;
			setPayloadByName(ctx, md == null ? prefix : md.getSettings().getLabel(kind) + prefix);
			return this;
		}
	}

	/**
	 * A configuration of any other type leaves detailedNames as it was.
	 */
	@Override
	public void setConfiguration(ClassNames config, ProbeState md, boolean enhanceJDK) {
		super.setConfiguration(config, md, enhanceJDK);
		// This runs after the superclass configuration.
		if(config instanceof MongoPrimitiveConfig) {
			detailedNames = ((MongoPrimitiveConfig)config).isKeepPrimitiveData();
		}
	}
}
