package com.torrenex.agent.base.hbase;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.RuntimeSupport;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe2.ProbeNode;
import com.torrenex.agent.probe2.Recorder;
import com.torrenex.agent.probe2.Unit;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probe3.SampleListener;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.util.BytecodeHook;

import com.google.common.collect.MapMaker;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The probe for HBase client operations.
 */
public class HBaseTelemetry extends AbstractInterceptor implements
		SampleListener {

	private static final int PHASE_START = 0;

	private static final int PHASE_RUNNING = 1;

	private static final int PHASE_FINISHED = 2;

	private static final int PHASE_FAILED = 3;

	private static final int PHASE_RETRY = 4;

	private static final int PHASE_CLOSED = 5;

	/** A single-row existence check. */
	private static final int KIND_EXISTS = 0;

	/** A single-row query. */
	private static final int KIND_GET = 1;

	/** A single-row delete. */
	private static final int KIND_DELETE = 2;
	
	/** A single-row modification. */
	private static final int KIND_MUTATE = 3;

	/** A single-row append. */
	private static final int KIND_APPEND = 4;

	/** A batch of mixed operations. */
	private static final int BATCH_KIND_BATCH = 0;

	/** A batch get statement. */
	private static final int BATCH_KIND_GET = 1;

	/** A batch delete statement. */
	private static final int BATCH_KIND_DELETE = 2;

	/** Retrieves the highest value. */
	private static final int AGG_MAX = 0;

	/** Retrieves the lowest value. */
	private static final int AGG_MIN = 1;

	/** Figures out the total number of rows. */
	private static final int AGG_ROW_COUNT = 2;

	/** Calculates the sum of the values. */
	private static final int AGG_SUM = 3;

	/** Calculates the average of the values. */
	private static final int AGG_AVG = 4;

	/** Calculates the standard deviation. */
	private static final int AGG_STD = 5;

	/** Calculates the median from the values. */
	private static final int AGG_MEDIAN = 6;

	/** The name of the HBase meta table. */
	public static final String META_TABLE_NAME = "hbase:meta";

	/** The ClientScanner class. */
	public static final String CLIENT_SCANNER_CLASS = "org.apache.hadoop.hbase.client.ClientScanner";

	/**
	 * Each thread gets its own OperationState, so nesting and the pending put flag are tracked per
	 * thread.
	 */
	private ThreadLocal<OperationState> operationState = PlatformSupport.getPlatformHelper().createThreadLocal(
			new RuntimeSupport.Initializer() {
				public OperationState newInstance() {
					return new OperationState(HBaseTelemetry.this);
				}

				public Object initialValue() {
					return newInstance();
				}
			});
	private ThreadLocal<NameCache> weakNameCache = PlatformSupport.getPlatformHelper().createThreadLocal2(
			new RuntimeSupport.Initializer() {
				public NameCache newInstance() {
					return new NameCache();
				}

				public Object initialValue() {
					return newInstance();
				}
			});
	/**
	 * Weak keys let cached map-reduce details go once the key object is unreachable.
	 */
	private Map<Object, PendingName> pendingNames = new MapMaker().initialCapacity(16).weakKeys().makeMap();
	private AtomicLong operationCount = new AtomicLong();
	private AtomicLong totalDuration = new AtomicLong();

	public HBaseTelemetry(){
		this(true);
	}
	
	public HBaseTelemetry(boolean captureStacktrace) {
		super();
	}

	private OperationState currentState() {
		return operationState.get();
	}

	private NameCache nameCache() {
		return weakNameCache.get();
	}

	@Override
	public MetricBuilder getConfig(){
		// The position of each event type is the int that HBaseOperation receives as
		// operationType: 0 "Scanner open", 1 "Scanner fetch", 2 "Query", 3 "Modify", 4
		// "Map-reduce", 5 "Aggregation". Reordering the array changes how every recorded operation
		// is reported.
		final ChartDescriptor meta = (ChartDescriptor) MetricBuilder.create("HBase").setExpanded(true).setVisible(true)
			.setHidden(true).setNormalized(false);

		// Add the event types.
		meta.setSeriesNames(new String[] { "Scanner open", "Scanner fetch", "Query",
				"Modify", "Map-reduce", "Aggregation" });

		// The telemetry order must match fillTelemetryData, where index 0 is the operation count
		// and index 1 the average time.
		meta.addCounter("Executed Operations",Unit.COUNT, 0,"eo", true);
		meta.addCounter("Average Operation Execution Time",Unit.MILLIS, 0, "at",true);

		return meta;
	}
	
	public void onSampleBatch(Recorder gatherer, long[] values){
		// Fetch the number of executed operations.
		final long count = operationCount.getAndSet(0);

		// Fetch the aggregated duration for all operations.
		final long duration = totalDuration.getAndSet(0);

		values[0] = count;
		if (count > 0L) {
			// For example, 4 operations totalling 1000 give an average of 250.
			values[1] = duration / count;
		} else {
			// No operations were executed during the sampling interval.
			// Indicate this by an invalid value on the duration.
			values[1] = Long.MIN_VALUE;
		}
	}

	@Override
	public void setFlags(boolean isRecording, boolean previousState) {
		super.setFlags(isRecording, previousState);
		// Clearing on stop keeps totals from before a pause out of the first sample after
		// recording resumes.
		if (!isRecording) {
			operationCount.set(0);
			totalDuration.set(0);
		}
	}

	@Override
	public InterceptionMethod[] openScope() {
		final long aggregationFlags = 24832L;
		final long defaultFlags = 34359763200L;
		// The numeric suffix of each handler name equals the KIND_, BATCH_KIND_ or AGG_ constant
		// of the operation, e.g. "query_3" is KIND_MUTATE and "batch_1" is BATCH_KIND_GET. For the
		// List-based methods, arguments selects the list at index 0.
		return new InterceptionMethod[] {
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "flushCommits",
						"()V", defaultFlags).withMethod("put"),
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "mutateRow",
						"(Lorg/apache/hadoop/hbase/client/RowMutations;)V",
						defaultFlags).withMethod("query_3"),
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "append",
						"(Lorg/apache/hadoop/hbase/client/Append;)Lorg/apache/hadoop/hbase/client/Result;",
						defaultFlags).withMethod("query_4"),
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "exists",
						"(Lorg/apache/hadoop/hbase/client/Get;)Z",
						defaultFlags).withMethod("query_0"),
				new BytecodeHook(
						"org.apache.hadoop.hbase.client.HTable",
						"get",
						"(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;",
						defaultFlags).withMethod("query_1"),
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable",
						"getRowOrBefore", "([B[B)Lorg/apache/hadoop/hbase/client/Result;",
						defaultFlags).withMethod("query_1"),
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "get",
						"(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;",
						defaultFlags).withArgs(new int[]{0}).withMethod("batch_1"),
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "delete",
						"(Lorg/apache/hadoop/hbase/client/Delete;)V",
						defaultFlags).withMethod("query_2"),
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "delete",
						"(Ljava/util/List;)V",
						defaultFlags).withArgs(new int[]{0}).withMethod("batch_2"),
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable",
						"batch",
						"(Ljava/util/List;)[Ljava/lang/Object;",
						defaultFlags).withArgs(new int[]{0}).withMethod("batch_0"),
				new BytecodeHook("org.apache.hadoop.hbase.client.HTable",
						"batch",
						"(Ljava/util/List;[Ljava/lang/Object;)V",
						defaultFlags).withArgs(new int[]{0}).withMethod("batch_0"),
				new BytecodeHook(
						"org.apache.hadoop.hbase.client.ScannerCallable",
						"call",
						"()Ljava/lang/Object;",
						34359762944L).withMethod("scanner"),
				new BytecodeHook("org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil",
						"initTableMapperJob",
						"(Ljava/lang/String;Lorg/apache/hadoop/hbase/client/Scan;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lorg/apache/hadoop/mapreduce/Job;ZLjava/lang/Class;)V",
						6400L).withArgs(new int[]{0, 1, 5}).withMethod("mapper"),
				new BytecodeHook("org.apache.hadoop.mapreduce.Job", "waitForCompletion",
						"(Z)Z",
						defaultFlags).withMethod("mapReduceWait"),
				new BytecodeHook("org.apache.hadoop.mapreduce.Job", "submit",
						"()V",
						defaultFlags).withMethod("mapReduceWait"),

				// AggregationClient methods taking the table name.
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"max",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						aggregationFlags).withArgs(new int[] {0}).withMethod("aggregation_0"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"min",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod("aggregation_1"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"rowCount",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod("aggregation_2"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"sum",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod("aggregation_3"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"avg",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod("aggregation_4"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"std",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod("aggregation_5"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"median",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod(
						"aggregation_6"),

				// AggregationClient methods taking a table object.
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"max",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod(
						"aggregationTable_0"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"min",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod(
						"aggregationTable_1"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"rowCount",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod(
						"aggregationTable_2"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"sum",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod(
						"aggregationTable_3"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"avg",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod(
						"aggregationTable_4"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"std",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod(
						"aggregationTable_5"),
				new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"median",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						aggregationFlags).withArgs(new int[] { 0 }).withMethod(
						"aggregationTable_6"),

				// Scanner cache loading.
				new BytecodeHook("org.apache.hadoop.hbase.client.ClientScanner",
						"loadCache",
						"()V",
						171798765568L).withMethod("loadCache"),
				new BytecodeHook(
						"org.apache.hadoop.hbase.client.ClientSmallReversedScanner",
						"loadCache", "()V", 171798765568L).withMethod("loadCache"),
				new BytecodeHook("org.apache.hadoop.hbase.client.ClientSmallScanner",
						"loadCache",
						"()V",
						171798765568L).withMethod("loadCache")

		};
	}

	/**
	 * Records the start of a <tt>put</tt> operation.
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param target
	 *            the target object.
	 */
	public void recordPut(OperationAccessor accessor, final Object target) {
		if (engine.isActive()) {
			final OperationState state = currentState();

			// Retrieve the operations of that put.
			final List<?> actions = accessor.getOperations(target);

			// With a null or empty action list nothing is entered and batchPending keeps its
			// previous value.
			if (actions != null && actions.size() > 0) {
				// Indicate that the batch is running.
				if (state.enter()) {
					// batchPending marks that this put is completed through finishPendingBatch.
					state.batchPending = true;

					// Get the formatted operation.
					final String formatted = formatOperation(accessor, target, "PUT");
					// The node keeps the plain formatted name, while the description carries the
					// count, e.g. "[r] PUT 3 operations". KIND_MUTATE (3) makes it a "Modify"
					// event.
					final StringBuilder operationName = describeBatch(formatted, actions);

					// Create the HBase operation.
					final HBaseOperation operation = new HBaseOperation(engine,
							KIND_MUTATE, formatted, operationName.toString(),
							scriptProbe);
					ProbeControl.exitEvent(engine, operation);

					state.entry = operation;
				}
			}
		}
	}

	/**
	 * Finishes the pending put operation.
	 */
	public void finishPendingBatch() {
		final OperationState state = currentState();
		if (state.batchPending) {
			// batchPending is cleared only when an operation was actually finished. If the context
			// is inactive or leave yields nothing, the flag stays set for a later call.
			if (finishOperation(state)) {
				// This batch was successfully handled.
				state.batchPending = false;
			}
		}
	}

	/**
	 * Records the start of an operation.
	 * 
	 * @param operationKind
	 *            the operation kind, typically one of the <tt>KIND_</tt>
	 *            constants.
	 * @param accessor
	 *            the operation accessor.
	 * @param target
	 *            the target object.
	 */
	public void recordOperation(int operationKind,
			OperationAccessor accessor, final Object target) {
		// Kind and row key produce the same text for node name and description. For example,
		// KIND_DELETE with row key "r1" gives "[r1] DELETE", reported as "Modify".
		if (engine.isActive()) {
			final OperationState state = currentState();

			// Only the outermost operation is recorded.
			if (state.enter()) {
				// Format the operation as "[rowkey] NAME".
				final String formatted = formatOperation(accessor, target,
						operationName(operationKind));

				// Create the HBase operation.
				final HBaseOperation operation = new HBaseOperation(engine,
						operationType(operationKind), formatted, formatted,
						scriptProbe);
				ProbeControl.exitEvent(engine, operation);

				// Store the operation.
				state.entry = operation;
			}
		}
	}

	/**
	 * Ends an operation.
	 */
	public void endQuery() {
		finishOperation((OperationState) null);
	}

	/**
	 * Records a batch operation.
	 * 
	 * @param batchKind
	 *            the batch kind, typically one of the <tt>BATCH_KIND_</tt>
	 *            constants.
	 * @param accessor
	 *            the operation accessor.
	 * @param target
	 *            the target object.
	 * @param operations
	 *            the list of operations that are associated with the batch.
	 */
	public void recordBatch(int batchKind, OperationAccessor accessor,
			Object target, List<?> operations) {
		if (engine.isActive()) {
			final OperationState state = currentState();

			// Only the outermost operation is recorded.
			if (state.enter()) {
				// Get the formatted operation.
				final String formatted = formatOperation(accessor, target,
						batchOperationName(batchKind));
				// As with puts, only the description carries the operation count; the node is
				// named by the formatted text alone.
				final StringBuilder operationName = describeBatch(formatted, operations);

				// Create the HBase operation.
				final HBaseOperation operation = new HBaseOperation(engine,
						batchType(batchKind), formatted, operationName.toString(),
						scriptProbe);
				ProbeControl.exitEvent(engine, operation);

				state.entry = operation;
			}
		}
	}

	/**
	 * Ends a batch operation.
	 */
	public void endBatch() {
		finishOperation((OperationState) null);
	}

	/**
	 * Records a scan operation of a client scanner. Scans of the meta table
	 * are not recorded.
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param target
	 *            the target object.
	 */
	public void recordScan(OperationAccessor accessor, final Object target) {
		if (engine.isActive()) {
			final OperationState state = currentState();
			// enter() is called before the meta-table and null checks. A skipped scan therefore
			// counts as entered while no payload is stored, and the matching leave happens in
			// recordScanResult or finishScan.
			if (state.enter()) {
				final String tableName = accessor.getScanTable(target);

				if (tableName != null
						&& !META_TABLE_NAME.equals(tableName)) {
					final Object query = accessor.getNestedScan(target);
					if (query != null) {
						final StringBuilder operationName = new StringBuilder();
						appendTableName(tableName, operationName);
						appendScanOptions(accessor, query, operationName);

						final String description = operationName.toString();
						// KIND_GET has value 1, so scans are reported under the "Scanner fetch"
						// event type.
						final HBaseOperation operation = new HBaseOperation(
								engine, KIND_GET, description, description,
								scriptProbe);
						ProbeControl.exitEvent(engine, operation);

						state.entry = operation;
					}
				}
			}
		}
	}

	/**
	 * Ends the operation started by
	 * {@link #recordScan(OperationAccessor, Object) recordScan}. The operation
	 * is dropped if the result holds no rows.
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param rowSet
	 *            the object from which the result rows are obtained.
	 */
	public void recordScanResult(final OperationAccessor accessor,
			final Object rowSet) {
		if (engine.isActive()) {
			final OperationState state = currentState();
			final HBaseOperation operation = state.exit(this);
			if (operation != null) {
				operation.complete(engine);

				final int operationType = operation.getOperationType();
				final Tracker measurement = ((Tracker) engine
						.startCallAt(state.hook, operation, operationType, null));
				final String prefix = operation.takeDescription();

				// Add the number of rows to the message.
				final Object result = accessor.getResultRows(rowSet);
				// A zero-row result returns before exitNode and before the counters are updated,
				// so the empty scan is dropped entirely. A result that is not a Collection adds no
				// event, but the node is still exited and counted.
				if (result instanceof Collection<?>) {
					int rows = ((Collection<?>) result).size();
					if (rows != 0) {
						// For a prefix of "[t] ALL_ROWS" and 2 rows, the description becomes "[t]
						// ALL_ROWS 2 rows".
						final String actualSql = prefix + ' ' + rows + " row"
								+ (rows == 1 ? "" : "s");
						measurement.setDescription(engine, actualSql);
						engine.accept(measurement);
					} else {
						return;
					}
				}

				engine.dispatch(state.hook,
						(ProbeNode) operation);

				// Increment the total number of operations and total duration.
				totalDuration.addAndGet(operation.getTiming(BaseEntry.DURATION));
				operationCount.addAndGet(operation.getSize());
			}
		}
	}

	/**
	 * Ends the remaining pending scan operation.
	 */
	public void finishScan() {
		if (engine.isActive()) {
			// This leaves the nesting without stopping or reporting any operation that was stored.
			currentState().exit(this);
		}
	}

	/**
	 * Records a scanner call. The first call for a target is recorded as
	 * opening the scanner, later calls as fetches. Scans of the meta table are
	 * not recorded.
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param region
	 *            the target object.
	 */
	public void recordRegionLookup(final OperationAccessor accessor,
			final Object region) {
		if (engine.isActive()) {
			final OperationState state = currentState();

			if (state.enter()) {
				String operationName;
				String operationDescription;
				int operationKind;

				// The cache is per thread and weakly keyed on the region object. The first call
				// for an object on a thread is reported as "Scanner open" with the full
				// description, and every later call as "Scanner fetch" with an empty description.
				// A scanner that is used on another thread is reported as opened again there.
				final Map<Object, String> nameCache = nameCache().getNameCache();
				String regionName = nameCache.get(region);
				if (regionName == null) {
					regionName = buildRegionName(accessor, region);
					// Returning here leaves the state entered with no payload stored.
					if (regionName == null) {
						// The meta table is not recorded.
						return;
					}
					// Only non-meta names are cached, so each meta-table call rebuilds the name
					// and is skipped again.
					nameCache.put(region, regionName);
					operationName = regionName;
					operationDescription = regionName;
					// "Scanner open"
					operationKind = 0;
				} else {
					operationName = regionName;
					operationDescription = "";
					// "Scanner fetch"
					operationKind = 1;
				}

				// Create the HBase operation.
				final HBaseOperation operation = new HBaseOperation(engine,
						operationKind, operationName, operationDescription,
						scriptProbe);
				ProbeControl.exitEvent(engine, operation);

				state.entry = operation;
			}
		}
	}

	/**
	 * Ends an operation whose result is an array of rows. For scanner fetches,
	 * the description is the number of rows and empty fetches are dropped.
	 * 
	 * @param batchResults
	 *            the result array, may be <code>null</code>.
	 */
	public void recordBatchResult(Object batchResults) {
		if (engine.isActive()) {
			final OperationState state = currentState();
			final HBaseOperation operation = state.exit(this);
			if (operation != null) {
				operation.complete(engine);

				final int operationType = operation.getOperationType();
				final Tracker measurement = ((Tracker) engine
						.startCallAt(state.hook, operation, operationType, null));
				String actualSql = operation.takeDescription();

				// Add the number of rows to the message.
				int rows = batchResults != null ? ((Object[]) batchResults).length
						: 0;
				// Type 1 is the "Scanner fetch" event type and has the same value as KIND_GET. A
				// fetch with no rows returns before the node is exited or the counters change, so
				// it is neither reported nor counted. Otherwise 3 rows give the description "3
				// rows" and 1 row gives "1 row".
				if (operationType == KIND_GET) {
					if (rows == 0) {
						return;
					}
					actualSql = rows + " row" + (rows == 1 ? "" : "s");
				}
				measurement.setDescription(engine, actualSql);
				engine.accept(measurement);

				engine.dispatch(state.hook,
						(ProbeNode) operation);

				// Increment the total number of operations and total duration.
				totalDuration.addAndGet(operation.getTiming(BaseEntry.DURATION));
				operationCount.addAndGet(operation.getSize());
			}
		}
	}

	/**
	 * Caches the arguments of a map-reduce job setup.
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param table
	 *            the table name.
	 * @param scan
	 *            the {@code Scan} object.
	 * @param mapper
	 *            the key under which the details are stored.
	 */
	public void cacheMapReduce(final OperationAccessor accessor,
			final String table, final Object scan, final Object mapper) {
		final StringBuilder operation = new StringBuilder();
		appendScanOptions(accessor, scan, operation);
		final String suffix = operation.toString();
		// The entry is stored whether or not the context is active, and it is not removed when
		// recorded. Every later recordMapReduce call with the same key is therefore recorded
		// again. The weak keys release it once the key object is unreachable.
		pendingNames.put(mapper, new PendingName(table, suffix));
	}

	/**
	 * Records a map-reduce operation whose details were cached before.
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param mapper
	 *            the key of the cached details.
	 */
	public void recordMapReduce(final OperationAccessor accessor,
			final Object mapper) {
		if (engine.isActive()) {
			// Only keys stored earlier by cacheMapReduce are recorded.
			final PendingName pendingName = pendingNames.get(mapper);
			if (pendingName != null) {
				final OperationState state = currentState();
				if (state.enter()) {
					final StringBuilder operationName = new StringBuilder();
					appendTableName(pendingName.prefix, operationName);

					final Class<?> jobMapper = accessor.getMapper(mapper);
					final Class<?> jobReducer = accessor.getReducer(mapper);
					if (jobMapper != null) {
						operationName.append("MAPPER '");
						operationName.append(jobMapper.getSimpleName());
						operationName.append("' ");
					}
					// The base Reducer class is left out of the name.
					if (jobReducer != null
							&& !jobReducer
									.getName()
									.equals("org.apache.hadoop.mapreduce.Reducer")) {
						operationName.append("REDUCER '");
						operationName.append(jobReducer.getSimpleName());
						operationName.append("' ");
					}
					// For example, table "t", mapper class M, the base reducer and an unrestricted
					// scan give "[t] MAPPER 'M' ALL_ROWS".
					operationName.append(pendingName.suffix);

					final String description = operationName.toString();
					// KIND_APPEND has value 4, so this is reported as a "Map-reduce" event.
					final HBaseOperation operation = new HBaseOperation(
							engine, KIND_APPEND, description, description,
							scriptProbe);
					ProbeControl.exitEvent(engine, operation);

					state.entry = operation;
				}
			}
		}
	}

	/**
	 * Ends a map-reduce operation.
	 */
	public void endMapReduce() {
		finishOperation((OperationState) null);
	}

	/**
	 * Records a coprocessor aggregation request.
	 * 
	 * @param kind
	 *            the aggregation kind, typically one of the <tt>AGG_</tt>
	 *            constants.
	 * @param tableName
	 *            the target table name.
	 */
	public void recordAggregation(int kind, Object tableName) {
		if (engine.isActive()) {
			final OperationState state = currentState();
			if (state.enter()) {
				// tableName must be a byte array or null; null is shown as "<unknown>".
				final String operationName = formatRow((byte[]) tableName,
						aggregationName(kind));
				// "Aggregation"
				final HBaseOperation operation = new HBaseOperation(engine,
						5, operationName, operationName, scriptProbe);
				ProbeControl.exitEvent(engine, operation);

				state.entry = operation;
			}
		}
	}

	/**
	 * Ends an aggregation operation.
	 */
	public void endAggregation() {
		finishOperation((OperationState) null);
	}

	/**
	 * Records a coprocessor aggregation request whose target name is obtained
	 * through the accessor.
	 */
	public void recordAggregationByRow(int kind, OperationAccessor accessor,
			Object obj) {
		if (engine.isActive()) {
			final OperationState state = currentState();
			if (state.enter()) {
				// The bracketed key comes from getRowKey of the target object, not from a byte
				// array.
				final String operationName = formatPrefixed(
						accessor.getRowKey(obj), aggregationName(kind));
				// "Aggregation"
				final HBaseOperation operation = new HBaseOperation(engine,
						5, operationName, operationName, scriptProbe);
				ProbeControl.exitEvent(engine, operation);

				state.entry = operation;
			}
		}
	}

	/**
	 * Ends an aggregation by row call.
	 */
	public void endCall() {
		finishOperation((OperationState) null);
	}

	/**
	 * Finishes an operation.
	 * 
	 * @param operationState
	 *            the operation state to be stopped, or <code>null</code> for
	 *            the state of the current thread.
	 * @return whether an operation was finished.
	 */
	private boolean finishOperation(OperationState operationState) {
		if (engine.isActive()) {
			// null selects the calling thread's state. finishPendingBatch passes that same
			// thread's state explicitly.
			if (operationState == null) {
				operationState = currentState();
			}
			final HBaseOperation operation = operationState
					.exit(this);
			if (operation != null) {
				operation.complete(engine);

				final Tracker result = ((Tracker) engine
						.enterAt(operation, operation.getOperationType(), null));
				result.setDescription(engine, operation.takeDescription());
				engine.accept(result);

				engine.dispatch(operationState.hook,
						(ProbeNode) operation);

				// Increment the total number of operations and total duration.
				totalDuration.addAndGet(operation.getTiming(BaseEntry.DURATION));
				operationCount.addAndGet(operation.getSize());

				return true;
			}
		}
		
		return false;
	}

	private String buildRegionName(OperationAccessor accessor,
			Object regionTarget) {
		String regionName;
		final String tableName = accessor.getTableName(regionTarget);
		// Only the meta table yields null. A null table name still builds a name starting with
		// "[null] ".
		if (META_TABLE_NAME.equals(tableName)) {
			return null;
		}
		Object query = accessor.getQuery(regionTarget);
		StringBuilder builder = new StringBuilder();
		appendTableName(tableName, builder);
		appendScanOptions(accessor, query, builder);
		regionName = builder.toString();
		return regionName;
	}

	/**
	 * Appends the full name of a table.
	 * 
	 * @param includedTableName
	 *            the name of the table.
	 * @param operationName
	 *            the name of the operation.
	 */
	private void appendTableName(final String includedTableName,
			final StringBuilder operationName) {
		operationName.append("[").append(includedTableName).append("] ");
	}

	/**
	 * Appends the options of a scan to the operation name.
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param query
	 *            the raw object.
	 */
	private void appendScanOptions(OperationAccessor accessor, Object query,
			StringBuilder operationName) {
		// first becomes true once any option has been written. It adds the separator before later
		// options and suppresses ALL_ROWS. For example, a start row plus a filter gives
		// "START_ROW, FILTER ...".
		boolean first = false;

		Object scan = query;

		// Get the time range.
		Object timeRange = accessor.getScanOptions(scan);

		final Long timeRangeMin = accessor.getTimeRangeMin(timeRange);
		final Long timeRangeMax = accessor.getTimeRangeMax(timeRange);
		if (timeRangeMin != null && timeRangeMax != null) {
			// A time range from 0 to Long.MAX_VALUE places no restriction and is left out of the
			// name.
			if (timeRangeMin != 0 || timeRangeMax != Long.MAX_VALUE) {
				appendSeparator(first, operationName);
				operationName.append("TIME_RANGE");
				first = true;
			}
		}

		// Get the start row.
		byte[] startRow = accessor.getStartRow(scan);
		if (startRow != null && startRow.length > 0) {
			appendSeparator(first, operationName);
			operationName.append("START_ROW");
			first = true;
		}

		// Get the stop row.
		byte[] stopRow = accessor.getStopRow(scan);
		if (stopRow != null && stopRow.length > 0) {
			appendSeparator(first, operationName);
			operationName.append("STOP_ROW");
			first = true;
		}

		// Append the filter.
		Object filter = accessor.getFilter(scan);
		if (filter != null) {
			appendSeparator(first, operationName);
			operationName.append("FILTER ");
			appendFilter(accessor, filter, operationName);
			first = true;
		}

		// Leave a notice if there's no restricting option.
		if (!first) {
			operationName.append("ALL_ROWS");
		}
	}

	private void appendSeparator(boolean first, StringBuilder operationName) {
		if (first) {
			operationName.append(", ");
		}
	}

	/**
	 * Appends the filter details. Filter lists, <tt>WhileMatchFilter</tt>
	 * and <tt>SkipFilter</tt> are expanded, other filters are appended by
	 * their simple class name.
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param filter
	 *            the filter.
	 * @param operationName
	 *            the builder that receives the details.
	 */
	private void appendFilter(OperationAccessor accessor, Object filter,
			StringBuilder operationName) {
		final Class<?> filterType = filter.getClass();
		String currentClassName = filterType.getName();

		// Check if we're dealing with a filter list.
		if (currentClassName
				.equals("org.apache.hadoop.hbase.filter.FilterList")) {
			// Fetch the filter operator and the filter children.
			Object operator = accessor.getFilterOperator(filter);
			List<?> filters = accessor.getFilterChildren(filter);

			// Check for nulls. Filters may be empty.
			if (filters != null) {
				// A null child list appends nothing after "FILTER ", and an empty list gives "()".
				boolean first = true;
				operationName.append('(');
				// Null children are skipped without producing a separator. Two children under
				// MUST_PASS_ALL give "(A AND B)", and any other operator gives "(A OR B)".
				for (Object childFilter : filters) {
					if (childFilter == null) {
						continue;
					}
					if (!first) {
						// The operator is read only from the second non-null child on, so it may
						// be null only when at most one child is present.
						if (operator.toString().equals("MUST_PASS_ALL")) {
							operationName.append(" AND ");
						} else {
							operationName.append(" OR ");
						}
					} else {
						first = false;
					}
					appendFilter(accessor, childFilter, operationName);
				}
				operationName.append(')');
			}
		} else if (currentClassName
				.equals("org.apache.hadoop.hbase.filter.WhileMatchFilter")) {
			appendWrappedFilter(accessor, filterType,
					accessor.getWhileMatchInner(filter), operationName);
		} else if (currentClassName
				.equals("org.apache.hadoop.hbase.filter.SkipFilter")) {
			appendWrappedFilter(accessor, filterType, accessor.getSkipInner(filter), operationName);
		} else {
			operationName.append(filterType.getSimpleName());
		}
	}

	/**
	 * Adds a description of a wrapping filter.
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param filterType
	 *            the filter type.
	 * @param inner
	 *            the inner filter.
	 * @param operationName
	 *            the operation name.
	 */
	private void appendWrappedFilter(OperationAccessor accessor,
			final Class<?> filterType, Object inner, StringBuilder operationName) {
		// A null inner filter appends nothing, not even the wrapper's name. Otherwise a SkipFilter
		// around class X gives "SkipFilter {X}".
		if (inner != null) {
			operationName.append(filterType.getSimpleName()).append(" {");
			appendFilter(accessor, inner, operationName);
			operationName.append('}');
		}
	}

	/**
	 * Generates a name of the form "[&lt;rowkey&gt;] &lt;operation&gt;".
	 * 
	 * @param accessor
	 *            the operation accessor.
	 * @param target
	 *            the target object.
	 * @param operationName
	 *            the actual operation name.
	 * @return the formatted type.
	 */
	private String formatOperation(OperationAccessor accessor, Object target,
			String operationName) {
		final String rowKey = accessor.getRowKey(target);
		final StringBuilder builder = new StringBuilder();
		// StringBuilder appends a null row key as "null".
		builder.append('[').append(rowKey).append("] ");
		builder.append(operationName);
		return builder.toString();
	}
	
	/**
	 * Generates a name of the form "[&lt;formatted rowkey&gt;] &lt;operation&gt;".
	 * 
	 * @param row
	 *            the row key.
	 * @param operation
	 *            the actual operation name.
	 * @return the formatted type.
	 */
	private String formatRow(byte[] row, String operation) {
		final String rowKey = toRowString(row);
		final StringBuilder builder = new StringBuilder();
		builder.append('[').append(rowKey).append("] ");
		builder.append(operation);
		return builder.toString();
	}

	/**
	 * Prefixes a formatted text with the bracketed key.
	 * 
	 * @param key
	 *            the key.
	 * @param text
	 *            the formatted text.
	 * 
	 * @return the prefixed text.
	 */
	private String formatPrefixed(String key, String text) {
		final StringBuilder result = new StringBuilder();
		result.append('[').append(key).append("] ");
		result.append(text);
		return result.toString();
	}

	/**
	 * Returns the typical HBase operation name.
	 * 
	 * @param kind
	 *            the operation.
	 * @return the corresponding name.
	 */
	private String operationName(final int kind) {
		switch (kind) {
		case KIND_EXISTS:
			return "EXISTS";
		case KIND_GET:
			return "GET";
		case KIND_DELETE:
			return "DELETE";
		case KIND_MUTATE:
			return "MUTATE";
		case KIND_APPEND:
			return "APPEND";
		}
		return "<unknown>";
	}

	/**
	 * Returns the event type associated with a kind.
	 * 
	 * @return the corresponding event type, "Modify" (3) or "Query" (2).
	 */
	private int operationType(final int kind) {
		// Unknown kinds fall through to "Query" (2).
		switch (kind) {
		case KIND_DELETE:
		case KIND_MUTATE:
		case KIND_APPEND:
			return 3;
		default:
			return 2;
		}
	}

	/**
	 * Returns the typical HBase batch operation name.
	 * 
	 * @param kind
	 *            the operation.
	 * @return the corresponding name.
	 */
	private String batchOperationName(final int kind) {
		switch (kind) {
		case BATCH_KIND_BATCH:
			return "BATCH";
		case BATCH_KIND_GET:
			return operationName(KIND_GET);
		case BATCH_KIND_DELETE:
			return operationName(KIND_DELETE);
		}
		return "<unknown>";
	}

	/**
	 * Returns the event type associated with a batch kind.
	 * 
	 * @return the corresponding event type, "Modify" (3) or "Query" (2).
	 */
	private int batchType(final int kind) {
		switch (kind) {
		case BATCH_KIND_DELETE:
		case BATCH_KIND_BATCH:
			return 3;
		case BATCH_KIND_GET:
			return 2;
		}
		// Unknown batch kinds fall back to "Modify" (3).
		return 3;
	}

	/**
	 * Returns the name associated with an aggregation id.
	 * 
	 * @param kind
	 *            the operation.
	 * @return the corresponding name.
	 */
	private String aggregationName(final int kind) {
		switch (kind) {
		case AGG_AVG:
			return "AVG";
		case AGG_MAX:
			return "MAX";
		case AGG_MEDIAN:
			return "MEDIAN";
		case AGG_MIN:
			return "MIN";
		case AGG_STD:
			return "STD";
		case AGG_SUM:
			return "SUM";
		case AGG_ROW_COUNT:
			return "ROW_COUNT";
		}
		return "<unknown>";
	}

	/**
	 * Appends the number of operations of a batch request to its description.
	 * 
	 * @param batchDescription
	 *            the description of the batch.
	 * @param operations
	 *            the list of operations.
	 * 
	 * @return the formatted batch description.
	 */
	private StringBuilder describeBatch(final String batchDescription,
			List<?> operations) {
		final StringBuilder builder = new StringBuilder(batchDescription);
		final int size = operations.size();
		builder.append(' ');
		builder.append(size);
		// Sizes 0 and 1 both use the singular, e.g. "[k] GET 1 operation" versus "[k] GET 5
		// operations".
		if (size > 1) {
			builder.append(" operations");
		} else {
			builder.append(" operation");
		}
		return builder;
	}

	/**
	 * Returns a string version of a row key.
	 */
	private String toRowString(byte[] rowKey) {
		String rowString;
		if (rowKey != null) {
			try {
				// Every Java platform must support UTF-8, so the catch branch is not expected to
				// run. Bytes that are not valid UTF-8 are decoded with replacement characters
				// instead of failing.
				rowString = new String(rowKey, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				rowString = "<error>";
			}
		} else {
			rowString = "<unknown>";
		}
		return rowString;
	}

	/**
	 * Stores the details of a pending map reduce operation.
	 */
	private static class PendingName {
		private String prefix;
		private String suffix;

		private PendingName(String prefix, String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
		}

	}

	/**
	 * The per-thread operation state.
	 */
	static class OperationState extends
			AbstractInterceptor.CallState<HBaseOperation> {

		/** Whether a put batch is pending. */
		boolean batchPending;

		private OperationState(final AbstractInterceptor telemetry) {
			super(telemetry);
		}

	}

	/**
	 * Per-thread cache of scanner descriptions with weak keys.
	 */
	static class NameCache {
		private Map<Object, String> weakNames;

		public Map<Object, String> getNameCache() {
			// The map is created on first use and, being held per thread, is never shared between
			// threads.
			if (weakNames == null) {
				weakNames = new WeakHashMap<Object, String>();
			}
			return weakNames;
		}
	}

	/**
	 * The HBase operation record. Stores the event type and the description
	 * of the operation.
	 */
	protected static class HBaseOperation extends BaseEntry {

		private int operationType;
		private String description;

		public HBaseOperation(CalleeProbe context, int operationType,
				String operationName, String description, ChartDescriptor scriptProbe) {
			// The node name is the event-type prefix for operationType followed by the operation
			// name. operationType must therefore be a valid index into the event types set in
			// getMetaData.
			super(context, (scriptProbe.prefixFor(operationType))
					+ operationName);

			this.operationType = operationType;
			this.description = description;
		}

		private int getOperationType() {
			return operationType;
		}

		@Override
		public int getProbeId() {
			return -37;
		}

		/**
		 * The description is handed out once and later calls return null, so it reaches a single
		 * event only.
		 */
		public String takeDescription() {
			try {
				return description;
			} finally {
				description = null;
			}
		}

	}

	/**
	 * Provides an API for retrieving details from the intercepted objects.
	 */
	public static interface OperationAccessor {

		/**
		 * Returns the list of actual operations.
		 * 
		 * @param putList
		 *            the target object.
		 * @return the list of operations.
		 */
		List<?> getOperations(Object putList);

		/**
		 * Returns the map reduce mapper class, if any.
		 * 
		 * @param mapReduceJob
		 *            the map reduce job.
		 * @return the map reduce mapper.
		 */
		Class<?> getMapper(Object mapReduceJob);
		
		/**
		 * Returns the map reduce reducer class, if any.
		 * 
		 * @param mapReduceJob
		 *            the map reduce job.
		 * @return the map reduce reducer.
		 */
		Class<?> getReducer(Object mapReduceJob);

		/**
		 * Returns the table name of a scanner.
		 * 
		 * @param target
		 *            the target object.
		 * @return the table name.
		 */
		String getTableName(Object target);

		/**
		 * Returns the scan of a scanner.
		 * 
		 * @param regionTarget
		 *            the target object.
		 * @return the raw scan object.
		 */
		Object getQuery(Object regionTarget);

		/**
		 * Returns the time range of a scan.
		 * 
		 * @return the time range.
		 */
		Object getScanOptions(Object scan);

		/**
		 * Returns the time range min.
		 * 
		 * @param timeRange
		 *            the time range.
		 * @return the time range min.
		 */
		Long getTimeRangeMin(Object timeRange);

		/**
		 * Returns the time range max.
		 * 
		 * @param timeRange
		 *            the time range.
		 * @return the time range max.
		 */
		Long getTimeRangeMax(Object timeRange);

		/**
		 * Returns the scan start row.
		 * 
		 * @return the start row.
		 */
		byte[] getStartRow(Object scan);

		/**
		 * Returns the scan stop row.
		 * 
		 * @return the stop row.
		 */
		byte[] getStopRow(Object scan);

		/**
		 * Returns the filter object.
		 * 
		 * @return the filter object.
		 */
		Object getFilter(Object scan);

		/**
		 * Returns the list of child filters.
		 * 
		 * @param filter
		 *            the filter.
		 * @return the filter children.
		 */
		List<?> getFilterChildren(Object filter);

		/**
		 * Returns the filter operator.
		 * 
		 * @param filter
		 *            the filter object.
		 * @return the operator object.
		 */
		Object getFilterOperator(Object filter);

		/**
		 * Returns the inner filter of a
		 * {@code org.apache.hadoop.hbase.filter.WhileMatchFilter} object.
		 * 
		 * @param filter
		 *            the {@code WhileMatchFilter}.
		 * @return the inner filter of the while match filter.
		 */
		Object getWhileMatchInner(Object filter);

		/**
		 * Returns the inner filter of a
		 * {@code org.apache.hadoop.hbase.filter.SkipFilter} object.
		 * 
		 * @param filter
		 *            the {@code SkipFilter}.
		 * @return the inner filter of the skip filter.
		 */
		Object getSkipInner(Object filter);

		/**
		 * Returns the target object row key.
		 * 
		 * @param target
		 *            the target object.
		 * @return the row key that the query goes to.
		 */
		String getRowKey(Object target);

		/**
		 * Returns the scan target table name.
		 * 
		 * @param target
		 *            the ClientScanner instance.
		 * @return the table name for the scan.
		 */
		String getScanTable(Object target);

		/**
		 * Returns the nested raw scan of a scanner.
		 * 
		 * @param target
		 *            the ClientScanner instance.
		 * @return the nested raw scan.
		 */
		Object getNestedScan(Object target);

		/**
		 * Returns the result rows.
		 * 
		 * @param scanner
		 *            the target object.
		 * @return the result rows, counted if it is a collection.
		 */
		Object getResultRows(Object scanner);
	}

}
