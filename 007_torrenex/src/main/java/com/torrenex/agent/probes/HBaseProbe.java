/*
 * Traces HBase client work by hooking the client, map-reduce and aggregation methods listed in
 * openScope. Each start callback builds an Operation labelled with a bracketed table name and an
 * action, hands it to ProbeControl.exitEvent, and parks it in the calling thread's RequestContext.
 * The matching end callback, either finishOperation or onResult, takes it back with ctx.exit,
 * turns it into a tracker with a description, and adds its duration and size to two atomic
 * counters. onSampleBatch drains those counters. RequestContext reads the HBase objects through
 * reflection handles that it keeps for each thread. A map-reduce job is described only if
 * recordStatement stored a BatchInfo for the same job object before onMapReduce runs.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.core.probe3.tracking.CallFrame;
import com.torrenex.agent.probe2.Recorder;
import com.torrenex.agent.probe2.Unit;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probe3.SampleListener;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.util.BytecodeHook;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HBaseProbe extends AbstractInterceptor implements SampleListener {
    private static final int OP_EXISTS = 0;
    private static final int OP_GET = 1;
    private static final int OP_DELETE = 2;
    private static final int OP_MUTATE = 3;
    private static final int OP_APPEND = 4;
    private static final int OP_BATCH = 5;
    /**
     * Codes passed to onOperation and switched on by operationName and operationKind; the suffix
     * of each query_N hook in openScope lines up with them, e.g. delete(Delete) uses query_2 and
     * ACTION_DELETE is 2.
     */
    private static final int ACTION_EXISTS = 0;
    private static final int ACTION_GET = 1;
    private static final int ACTION_DELETE = 2;
    private static final int ACTION_MUTATE = 3;
    private static final int ACTION_APPEND = 4;
    /**
     * Codes for onBatchOperation; BATCH_GET and BATCH_DELETE reuse the single-operation labels GET
     * and DELETE rather than defining their own.
     */
    private static final int BATCH_BATCH = 0;
    private static final int BATCH_GET = 1;
    private static final int BATCH_DELETE = 2;
    /**
     * Codes for onAggregate in the same order as the aggregation_N hooks, from max at 0 to median
     * at 6.
     */
    private static final int AGG_MAX = 0;
    private static final int AGG_MIN = 1;
    private static final int AGG_ROW_COUNT = 2;
    private static final int AGG_SUM = 3;
    private static final int AGG_AVG = 4;
    private static final int AGG_STD = 5;
    private static final int AGG_MEDIAN = 6;
    /**
     * Each thread gets its own RequestContext, so the open entry, the pending flag, both caches
     * and the reflection handles are never shared; initialValue builds the context on a thread's
     * first get.
     */
    private ThreadLocal<RequestContext> contexts = new ThreadLocal() {
        protected HBaseProbe.RequestContext createContext() {
            return new HBaseProbe.RequestContext(HBaseProbe.this);
        }

        @Override
        protected Object initialValue() {
            return this.createContext();
        }
    };
    /**
     * Guava's MapMaker yields a concurrent map, because setup and submit of a job may run on
     * different threads; weak keys are compared by identity and let an entry go once its job
     * object is collected.
     */
    private Map<Object, BatchInfo> batchInfos = new com.google.common.collect.MapMaker().initialCapacity(16)
            .weakKeys().makeMap();
    /**
     * Added to by finishOperation and onResult and reset by onSampleBatch; they are atomic because
     * any traced thread may add while the sampler drains.
     */
    private AtomicLong operationCount = new AtomicLong();
    private AtomicLong durationSum = new AtomicLong();


    public RequestContext context() {
        return contexts.get();
    }

    @Override
    public MetricBuilder getConfig() {
        // The six series and two counters below feed the chart; the series order lines up with the
        // Operation kinds used in this class, 0 through 5.
        ChartDescriptor chart = (ChartDescriptor) MetricBuilder.create("HBase")
                .setExpanded(true)
                .setVisible(true)
                .setHidden(true)
                .setNormalized(false);
        // Kind 0 is a scanner seen for the first time in onTableAccess, 1 a repeat fetch, 2 a
        // read-style query, 3 a write, 4 a job from onMapReduce and 5 an aggregation.
        chart.setSeriesNames(new String[] { "Scanner open", "Scanner fetch", "Query", "Modify", "Map-reduce", "Aggregation" });
        // The two counters match the two slots that onSampleBatch fills, count in samples[0] and
        // average time in samples[1].
        chart.addCounter("Executed Operations", Unit.COUNT, 1.0F, "eo", true);
        chart.addCounter("Average Operation Execution Time", Unit.MILLIS, 1.0F, "at", true);
        return chart;
    }

    @Override
    public void onSampleBatch(Recorder recorder, long[] samples) {
        // getAndSet drains each counter, so every sample covers only the operations finished since
        // the previous call.
        long count = operationCount.getAndSet(0L);
        long duration = durationSum.getAndSet(0L);
        samples[0] = count;
        // The average uses integer division, e.g. 3 operations totalling 10 give 3; with no
        // operations Long.MIN_VALUE is written in place of dividing by zero.
        if (count > 0L) {
            samples[1] = duration / count;
        } else {
            samples[1] = Long.MIN_VALUE;
        }

    }

    @Override
    public InterceptionMethod[] openScope() {
        // Shared flag value for most hooks; the ScannerCallable and initTableMapperJob hooks pass
        // their own values instead.
        int flags = 24832;
        // Each hook names a class, a method and its JVM descriptor, and withMethod names the
        // callback. withArgs picks arguments by zero-based position, e.g. 0, 1 and 5 of
        // initTableMapperJob are the table name, the Scan and the Job. Several overloads share one
        // callback: getRowOrBefore with get, both batch forms, and waitForCompletion with submit.
        return new InterceptionMethod[] {
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "flushCommits", "()V", flags).withMethod("put"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "mutateRow",
                        "(Lorg/apache/hadoop/hbase/client/RowMutations;)V", flags).withMethod("query_3"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "append",
                        "(Lorg/apache/hadoop/hbase/client/Append;)Lorg/apache/hadoop/hbase/client/Result;", flags).withMethod("query_4"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "exists",
                        "(Lorg/apache/hadoop/hbase/client/Get;)Z", flags).withMethod("query_0"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "get",
                        "(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;", flags).withMethod("query_1"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "getRowOrBefore",
                        "([B[B)Lorg/apache/hadoop/hbase/client/Result;", flags).withMethod("query_1"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "get",
                        "(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;", flags).withArgs(new int[] { 0 }).withMethod("batch_1"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "delete",
                        "(Lorg/apache/hadoop/hbase/client/Delete;)V", flags).withMethod("query_2"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "delete", "(Ljava/util/List;)V",
                        flags).withArgs(new int[] { 0 }).withMethod("batch_2"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "batch",
                        "(Ljava/util/List;)[Ljava/lang/Object;", flags).withArgs(new int[] { 0 }).withMethod("batch_0"),
                new BytecodeHook("org.apache.hadoop.hbase.client.HTable", "batch",
                        "(Ljava/util/List;[Ljava/lang/Object;)V", flags).withArgs(new int[] { 0 }).withMethod("batch_0"),
                new BytecodeHook("org.apache.hadoop.hbase.client.ScannerCallable", "call", "()Ljava/lang/Object;", 24576)
                        .withMethod("scanner"),
                new BytecodeHook("org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil",
                        "initTableMapperJob",
                        "(Ljava/lang/String;Lorg/apache/hadoop/hbase/client/Scan;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lorg/apache/hadoop/mapreduce/Job;ZLjava/lang/Class;)V",
                        6400).withArgs(0, 1, 5).withMethod("mapper"),
                new BytecodeHook("org.apache.hadoop.mapreduce.Job", "waitForCompletion", "(Z)Z", flags)
                        .withMethod("mapReduceWait"),
                new BytecodeHook("org.apache.hadoop.mapreduce.Job", "submit", "()V", flags).withMethod("mapReduceWait"),
                new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                        flags).withArgs(0, 2).withMethod("aggregation_0"),
                new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                        flags).withArgs(0, 2).withMethod("aggregation_1"),
                new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "rowCount",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J",
                        flags).withArgs(0, 2).withMethod("aggregation_2"),
                new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                        flags).withArgs(0, 2).withMethod("aggregation_3"),
                new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
                        flags).withArgs(0, 2).withMethod("aggregation_4"),
                new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
                        flags).withArgs(0, 2).withMethod("aggregation_5"),
                new BytecodeHook("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "median",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                        flags).withArgs(0, 2).withMethod("aggregation_6") };
    }

    
    /**
     * Opens a write operation (kind 3) labelled "[table] PUT n operations" for the write buffer
     * that getWriteBuffer reads reflectively from the request object.
     */
    public void onBatch(Class targetClass, Object request) {
        if (engine.isActive()) {
            RequestContext ctx = context();
            List writes = ctx.getWriteBuffer(request);
            // A null or empty buffer short-circuits before enter, so the context is left untouched
            // and no PUT is opened.
            if (writes != null && writes.size() > 0 && ctx.enter()) {
                // Marks that this thread opened a buffer operation, so onFlush finishes only what
                // onBatch actually opened.
                ctx.pending = true;
                String summary = prefixedOperation(ctx, request, "PUT");
                StringBuilder builder = describeBatch(summary, writes);
                Operation op = new Operation(engine, 3, summary, builder.toString(),
                        scriptProbe);
                ProbeControl.exitEvent(engine, op);
                ctx.entry = op;
            }

        }
    }

    
    /**
     * Passes its own context so finishOperation skips a second ThreadLocal lookup. pending stays
     * set when nothing was recorded, either because the engine was inactive or because no entry
     * was open, and a later onFlush on this thread tries again.
     */
    public void onFlush(Class targetClass) {
        RequestContext ctx = context();
        if (ctx.pending && this.finishOperation(ctx)) {
            ctx.pending = false;
        }

    }

    
    public void onOperation(int code, Class targetClass, Object request) {
        if (engine.isActive()) {
            RequestContext ctx = context();
            if (ctx.enter()) {
                // The name and the description text are the same string, e.g. "[users] GET".
                String text = prefixedOperation(ctx, request, operationName(code));
                // EXISTS and GET give kind 2; DELETE, MUTATE and APPEND give kind 3.
                Operation op = new Operation(engine, operationKind(code), text, text,
                        scriptProbe);
                ProbeControl.exitEvent(engine, op);
                ctx.entry = op;
            }

        }
    }

    
    public void onOperationEnd(int code, Class targetClass) {
        // null makes finishOperation look up the calling thread's context itself.
        this.finishOperation((RequestContext) null);
    }

    
    /**
     * writes must not be null, because describeBatch calls size on it. The entry name is the
     * summary without the count, e.g. "[t] DELETE", while the description text adds it, e.g. "[t]
     * DELETE 5 operations".
     */
    public void onBatchOperation(int code, Class targetClass, Object request, List writes) {
        if (engine.isActive()) {
            RequestContext ctx = context();
            if (ctx.enter()) {
                String summary = prefixedOperation(ctx, request, batchOperationName(code));
                StringBuilder builder = describeBatch(summary, writes);
                Operation op = new Operation(engine, batchOperationKind(code), summary,
                        builder.toString(), scriptProbe);
                ProbeControl.exitEvent(engine, op);
                ctx.entry = op;
            }

        }
    }

    
    public void onBatchEnd(int code, Class targetClass) {
        this.finishOperation((RequestContext) null);
    }

    
    /**
     * Uses a weak per-thread cache keyed by the scanner key object. On first sight it describes
     * the table and scan, caches that as the name and opens kind 0 with the full text. On later
     * calls it reuses the cached name as kind 1 with empty text, which onResult replaces with a
     * row count.
     */
    public void onTableAccess(Class targetClass, Object key) {
        if (engine.isActive()) {
            RequestContext ctx = context();
            if (ctx.enter()) {
                Map cache = ctx.getStatementCache();
                String name = (String) cache.get(key);
                int kind;
                String text;
                if (name == null) {
                    name = describeOperation(ctx, key);
                    cache.put(key, name);
                    kind = 0;
                    text = name;
                } else {
                    // Every entry for the same key after the first shares the cached name, so its
                    // fetches group under one label.
                    kind = 1;
                    text = "";
                }

                Operation op = new Operation(engine, kind, name, text, scriptProbe);
                ProbeControl.exitEvent(engine, op);
                ctx.entry = op;
            }

        }
    }

    
    /**
     * Unlike finishOperation, this attaches the tracker under ctx.hook and calls dispatch instead
     * of endNode.
     */
    public void onResult(Object result, Class targetClass) {
        if (engine.isActive()) {
            RequestContext ctx = context();
            Operation op = ctx.exit(this);
            if (op != null) {
                op.complete(engine);
                int kind = op.getKind();
                Tracker tracker = (Tracker) engine.startCallAt(ctx.hook, op, kind, (String) null);
                String text = op.consumeText();
                // result must be an Object[] or null, and null counts as zero rows.
                int count = result != null ? ((Object[]) result).length : 0;
                // Fetches that return no rows are not recorded
                if (kind == 1) {
                    if (count == 0) {
                        return;
                    }

                    // For fetches the description becomes the row count, e.g. 3 gives "3 rows" and
                    // 1 gives "1 row"; a first-open entry keeps its scan text even when no rows
                    // come back.
                    text = count + " row" + (count == 1 ? "" : "s");
                }

                tracker.setDescription(engine, text);
                engine.accept(tracker);
                engine.dispatch(ctx.hook, op);
                // The counters are touched only on this recorded path, so a fetch that returned
                // early adds nothing to the average.
                durationSum.addAndGet(op.getTiming(BaseEntry.DURATION));
                operationCount.addAndGet(op.getSize());
            }

        }
    }

    
    /**
     * Stores the table name and scan summary under the job key so that a later submit or wait can
     * describe the job. This runs even when the engine is inactive.
     */
    public void recordStatement(Class targetClass, Object statement, String name, Object scan, Object key) {
        // describeScan writes into the builder, so summary holds only the scan flags; the name is
        // stored unbracketed and onMapReduce adds the brackets.
        StringBuilder builder = new StringBuilder();
        describeScan(context(), scan, builder);
        String summary = builder.toString();
        // A second setup call for the same job object replaces the earlier entry, so the last one
        // wins.
        batchInfos.put(key, this.new BatchInfo(name, summary));
    }

    
    /**
     * Does nothing when no BatchInfo was stored for this job object, e.g. when recordStatement
     * never ran for it. The text reads like "[t] MAPPER 'M' REDUCER 'R' START_ROW".
     */
    public void onMapReduce(Class targetClass, Object key) {
        if (engine.isActive()) {
            BatchInfo info = batchInfos.get(key);
            if (info != null) {
                RequestContext ctx = context();
                if (ctx.enter()) {
                    StringBuilder builder = new StringBuilder();
                    this.appendBracketed(info.name, builder);
                    // Both classes are read reflectively from the job object through
                    // getMapperClass and getReducerClass.
                    Class mapper = ctx.getMapperClass(key);
                    Class reducer = ctx.getReducerClass(key);
                    if (mapper != null) {
                        builder.append("MAPPER '");
                        builder.append(mapper.getSimpleName());
                        builder.append("' ");
                    }

                    // The plain base Reducer class is left out of the text, and only a custom
                    // reducer is named.
                    if (reducer != null && !reducer.getName().equals("org.apache.hadoop.mapreduce.Reducer")) {
                        builder.append("REDUCER '");
                        builder.append(reducer.getSimpleName());
                        builder.append("' ");
                    }

                    builder.append(info.summary);
                    String text = builder.toString();
                    // Map-reduce entries use kind 4.
                    Operation op = new Operation(engine, 4, text, text, scriptProbe);
                    ProbeControl.exitEvent(engine, op);
                    ctx.entry = op;
                }
            }

        }
    }

    
    public void onEnd(Class targetClass) {
        this.finishOperation((RequestContext) null);
    }

    
    public void onAggregate(int code, Class targetClass, Object request, Object row, Object extra) {
        if (engine.isActive()) {
            RequestContext ctx = context();
            if (ctx.enter()) {
                // row must be a byte array or null; it is decoded as UTF-8 for the prefix, e.g.
                // "[metrics] SUM", and null gives "[<unknown>] SUM".
                String text = prefixedRow((byte[]) row, aggregateName(code));
                // Aggregations use kind 5.
                Operation op = new Operation(engine, 5, text, text, scriptProbe);
                ProbeControl.exitEvent(engine, op);
                ctx.entry = op;
            }

        }
    }

    
    public void onAggregateEnd(int code, Class targetClass) {
        // null makes finishOperation look up this thread's context.
        this.finishOperation((RequestContext) null);
    }

    /**
     * Records the current operation as a root entry. It returns true only when an operation was
     * actually recorded, and false when the engine is inactive or nothing is open.
     */
    private boolean finishOperation(RequestContext ctx) {
        if (engine.isActive()) {
            // The end callbacks pass null, and onFlush passes the context it already holds.
            if (ctx == null) {
                ctx = this.context();
            }

            Operation op = ctx.exit(this);
            if (op != null) {
                op.complete(engine);
                // The tracker has no parent hook here, whereas onResult attaches to ctx.hook.
                Tracker tracker = (Tracker) engine.startCallAt(null, op, op.getKind(), (String) null);
                // consumeText clears the stored text, so the description can be taken only once.
                tracker.setDescription(engine, op.consumeText());
                engine.accept(tracker);
                engine.endNode(op);
                durationSum.addAndGet(op.getTiming(BaseEntry.DURATION));
                operationCount.addAndGet(op.getSize());
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the per-thread name cache, e.g. "[users] DELETE".
     */
    private String prefixedOperation(RequestContext ctx, Object request, String label) {
        return "[" + this.tableName(ctx, request) + "] " + label;
    }

    /**
     * Reads the tableName field and getScan reflectively from the request; null name bytes give
     * "<unknown>".
     */
    private String describeOperation(RequestContext ctx, Object request) {
        byte[] bytes = ctx.getTableNameBytes(request);
        Object scan = ctx.getScan(request);
        String name = this.toUtf8(bytes);
        StringBuilder builder = new StringBuilder();
        this.appendBracketed(name, builder);
        this.describeScan(ctx, scan, builder);
        return builder.toString();
    }

    private void appendBracketed(String text, StringBuilder builder) {
        builder.append("[")
                .append(text)
                .append("] ");
    }

    /**
     * Appends comma-separated flags for whichever scan limits are set and falls back to ALL_ROWS
     * when none are. It returns the builder's whole content, including any bracketed name already
     * in it. Only the presence of row bounds is shown, never their values, e.g. "START_ROW, FILTER
     * PrefixFilter".
     */
    private String describeScan(RequestContext ctx, Object scan, StringBuilder builder) {
        boolean appended = false;
        Object timeRange = ctx.getTimeRange(scan);
        Long min = ctx.getMinStamp(timeRange);
        Long max = ctx.getMaxStamp(timeRange);
        // A time range counts only when both stamps were read and differ from the full range of 0
        // to Long.MAX_VALUE.
        if (min != null && max != null
                && (min.longValue() != 0L || max.longValue() != Long.MAX_VALUE)) {
            this.appendSeparator(appended, builder);
            builder.append("TIME_RANGE");
            appended = true;
        }

        byte[] startRow = ctx.getStartRow(scan);
        if (startRow != null && startRow.length > 0) {
            this.appendSeparator(appended, builder);
            builder.append("START_ROW");
            appended = true;
        }

        byte[] stopRow = ctx.getStopRow(scan);
        if (stopRow != null && stopRow.length > 0) {
            this.appendSeparator(appended, builder);
            builder.append("STOP_ROW");
            appended = true;
        }

        Object filter = ctx.getFilter(scan);
        if (filter != null) {
            this.appendSeparator(appended, builder);
            builder.append("FILTER ");
            this.describeFilter(ctx, filter, builder);
            appended = true;
        }

        if (!appended) {
            builder.append("ALL_ROWS");
        }

        return builder.toString();
    }

    private void appendSeparator(boolean appended, StringBuilder builder) {
        if (appended) {
            builder.append(", ");
        }

    }

    /**
     * Renders a filter tree recursively. A FilterList becomes "(A AND B)" when its operator prints
     * MUST_PASS_ALL and "(A OR B)" otherwise. Null children are skipped, and a null child list
     * appends nothing at all. Matching is by exact class name, so subclasses fall through to the
     * simple-name branch.
     */
    private void describeFilter(RequestContext ctx, Object filter, StringBuilder builder) {
        Class type = filter.getClass();
        String name = type.getName();
        if (name.equals("org.apache.hadoop.hbase.filter.FilterList")) {
            Object operator = ctx.getOperator(filter);
            List filters = ctx.getFilters(filter);
            if (filters != null) {
                builder.append('(');
                boolean first = true;
                Iterator iter = filters.iterator();

                while (iter.hasNext()) {
                    Object child = iter.next();
                    if (child != null) {
                        if (first) {
                            first = false;
                        } else if (operator.toString().equals("MUST_PASS_ALL")) {
                            builder.append(" AND ");
                        } else {
                            builder.append(" OR ");
                        }

                        this.describeFilter(ctx, child, builder);
                    }
                }

                builder.append(')');
            }
        } else if (name.equals("org.apache.hadoop.hbase.filter.WhileMatchFilter")) {
            // Wrappers render as "WhileMatchFilter {PrefixFilter}".
            this.describeFilterWrapper(ctx, type, ctx.getInnerFilter(filter), builder);
        } else if (name.equals("org.apache.hadoop.hbase.filter.SkipFilter")) {
            this.describeFilterWrapper(ctx, type, ctx.getSkippedFilter(filter), builder);
        } else {
            builder.append(type.getSimpleName());
        }

    }

    private void describeFilterWrapper(RequestContext ctx, Class<?> type, Object filter, StringBuilder builder) {
        // A null inner filter appends nothing, not even the wrapper's name.
        if (filter != null) {
            builder.append(type.getSimpleName())
                    .append(" {");
            this.describeFilter(ctx, filter, builder);
            builder.append('}');
        }

    }

    /**
     * Like prefixedOperation, but it decodes the row bytes directly instead of looking up the
     * table name cache.
     */
    private String prefixedRow(byte[] row, String label) {
        return "[" + this.toUtf8(row) + "] " + label;
    }

    private String operationName(int code) {
        switch (code) {
        case ACTION_EXISTS:
            return "EXISTS";
        case ACTION_GET:
            return "GET";
        case ACTION_DELETE:
            return "DELETE";
        case ACTION_MUTATE:
            return "MUTATE";
        case ACTION_APPEND:
            return "APPEND";
        default:
            return "<unknown>";
        }
    }

    /**
     * Unknown codes fall into the default group with EXISTS and GET and get kind 2.
     */
    private int operationKind(int code) {
        switch (code) {
        case ACTION_EXISTS:
        case ACTION_GET:
        default:
            return 2;
        case ACTION_DELETE:
        case ACTION_MUTATE:
        case ACTION_APPEND:
            return 3;
        }
    }

    private String batchOperationName(int code) {
        switch (code) {
        case BATCH_BATCH:
            return "BATCH";
        case BATCH_GET:
            return this.operationName(ACTION_GET);
        case BATCH_DELETE:
            return this.operationName(ACTION_DELETE);
        default:
            return "<unknown>";
        }
    }

    /**
     * Unknown codes get kind 3 together with BATCH and DELETE; only GET is kind 2.
     */
    private int batchOperationKind(int code) {
        switch (code) {
        case BATCH_BATCH:
        case BATCH_DELETE:
        default:
            return 3;
        case BATCH_GET:
            return 2;
        }
    }

    private String aggregateName(int code) {
        switch (code) {
        case AGG_MAX:
            return "MAX";
        case AGG_MIN:
            return "MIN";
        case AGG_ROW_COUNT:
            return "ROW_COUNT";
        case AGG_SUM:
            return "SUM";
        case AGG_AVG:
            return "AVG";
        case AGG_STD:
            return "STD";
        case AGG_MEDIAN:
            return "MEDIAN";
        default:
            return "<unknown>";
        }
    }

    /**
     * Appends the list size to the summary, e.g. "[t] PUT" with 3 writes gives "[t] PUT 3
     * operations"; only sizes above one take the plural, so 1 gives "1 operation".
     */
    private StringBuilder describeBatch(String summary, List writes) {
        StringBuilder builder = new StringBuilder(summary);
        int size = writes.size();
        builder.append(' ');
        builder.append(size);
        if (size > 1) {
            builder.append(" operations");
        } else {
            builder.append(" operation");
        }

        return builder;
    }

    /**
     * Caches decoded names per thread in a weak map keyed by the request object, so the reflective
     * getTableName call and decoding run once per table object per thread; null bytes are cached
     * as "<unknown>".
     */
    private String tableName(RequestContext ctx, Object key) {
        Map names = ctx.getNameCache();
        String name = (String) names.get(key);
        if (name == null) {
            name = this.toUtf8(ctx.getTableName(key));
            names.put(key, name);
        }

        return name;
    }

    /**
     * null gives "<unknown>"; UTF-8 is a charset every Java platform must support, so the catch
     * exists for the checked exception.
     */
    private String toUtf8(byte[] bytes) {
        String text;
        if (bytes != null) {
            try {
                text = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                text = "<error>";
            }
        } else {
            text = "<unknown>";
        }

        return text;
    }

    /**
     * The entry name passed to BaseEntry is the kind's prefix from scriptProbe plus the given
     * name, while text is kept apart as the tracker description until consumeText hands it out.
     */
    protected static class Operation extends BaseEntry {
        private int kind;
        private String text;

        public Operation(CalleeProbe engine, int kind, String name, String text, ChartDescriptor scriptProbe) {
            super(engine, scriptProbe.prefixFor(kind) + name);
            this.kind = kind;
            this.text = text;
        }

        private int getKind() {
            return kind;
        }

        @Override
        public int getProbeId() {
            return -37;
        }

        // Hands out the text once and releases it
        public String consumeText() {
            try {
                return text;
            } finally {
                text = null;
            }
        }
    }

    /**
     * Holds the unbracketed table name and the scan summary stored by recordStatement for one job
     * object.
     */
    private class BatchInfo {
        private String name;
        private String summary;

        private BatchInfo(String name, String summary) {
            this.name = name;
            this.summary = summary;
        }
    }

    /**
     * Per-thread state: the open entry inherited from CallState, the pending flag, two lazily made
     * caches, and one reflection handle for each member read. Each getter passes its stored handle
     * back into resolveMethod or resolveField, using the runtime class of the object it is given,
     * and keeps whatever comes back.
     */
    private static class RequestContext extends AbstractInterceptor.CallState<Operation> {
        private Map<Object, String> statementCache;
        private Map<Object, String> nameCache;
        /**
         * Set by onBatch and cleared by onFlush once a PUT has been recorded.
         */
        boolean pending;
        Method writeBufferMethod;
        Method tableNameMethod;
        Field tableNameField;
        Method scanMethod;
        Method filterMethod;
        Method timeRangeMethod;
        Field minStampField;
        Field maxStampField;
        Method startRowMethod;
        Method stopRowMethod;
        Method filtersMethod;
        Method operatorMethod;
        Method innerFilterMethod;
        Method skippedFilterMethod;
        Method mapperMethod;
        Method reducerMethod;


        /**
         * Every handle starts as the UNRESOLVED placeholder so that the first getter call resolves
         * it.
         */
        private RequestContext(AbstractInterceptor interceptor) {
            super(interceptor);
            this.writeBufferMethod = UNRESOLVED_METHOD;
            this.tableNameMethod = UNRESOLVED_METHOD;
            this.tableNameField = UNRESOLVED_FIELD;
            this.scanMethod = UNRESOLVED_METHOD;
            this.filterMethod = UNRESOLVED_METHOD;
            this.timeRangeMethod = UNRESOLVED_METHOD;
            this.minStampField = UNRESOLVED_FIELD;
            this.maxStampField = UNRESOLVED_FIELD;
            this.startRowMethod = UNRESOLVED_METHOD;
            this.stopRowMethod = UNRESOLVED_METHOD;
            this.filtersMethod = UNRESOLVED_METHOD;
            this.operatorMethod = UNRESOLVED_METHOD;
            this.innerFilterMethod = UNRESOLVED_METHOD;
            this.skippedFilterMethod = UNRESOLVED_METHOD;
            this.mapperMethod = UNRESOLVED_METHOD;
            this.reducerMethod = UNRESOLVED_METHOD;
        }

        /**
         * Made on first use. WeakHashMap compares keys by equals, unlike the identity-keyed
         * batchInfos.
         */
        public Map<Object, String> getStatementCache() {
            if (this.statementCache == null) {
                this.statementCache = new WeakHashMap();
            }

            return this.statementCache;
        }

        public Map<Object, String> getNameCache() {
            if (this.nameCache == null) {
                this.nameCache = new WeakHashMap();
            }

            return this.nameCache;
        }

        private List getWriteBuffer(Object request) {
            this.writeBufferMethod = this.resolveMethod(this.writeBufferMethod, request.getClass(), "getWriteBuffer");
            return (List) this.invoke(this.writeBufferMethod, request);
        }

        public Class getMapperClass(Object request) {
            this.mapperMethod = this.resolveMethod(this.mapperMethod, request.getClass(), "getMapperClass");
            return (Class) this.invoke(this.mapperMethod, request);
        }

        public Class getReducerClass(Object request) {
            this.reducerMethod = this.resolveMethod(this.reducerMethod, request.getClass(), "getReducerClass");
            return (Class) this.invoke(this.reducerMethod, request);
        }

        /**
         * Reads a field named tableName, not a getter, from the request.
         */
        public byte[] getTableNameBytes(Object request) {
            this.tableNameField = this.resolveField(this.tableNameField, request.getClass(), "tableName");
            return (byte[]) this.invoke(this.tableNameField, request);
        }

        public Object getScan(Object request) {
            this.scanMethod = this.resolveMethod(this.scanMethod, request.getClass(), "getScan");
            return this.invoke(this.scanMethod, request);
        }

        public Object getTimeRange(Object request) {
            this.timeRangeMethod = this.resolveMethod(this.timeRangeMethod, request.getClass(), "getTimeRange");
            return this.invoke(this.timeRangeMethod, request);
        }

        /**
         * minStamp and maxStamp are read as fields of the time range object and come back boxed,
         * so null is possible.
         */
        public Long getMinStamp(Object request) {
            this.minStampField = this.resolveField(this.minStampField, request.getClass(), "minStamp");
            return (Long) this.invoke(this.minStampField, request);
        }

        public Long getMaxStamp(Object request) {
            this.maxStampField = this.resolveField(this.maxStampField, request.getClass(), "maxStamp");
            return (Long) this.invoke(this.maxStampField, request);
        }

        public byte[] getStartRow(Object request) {
            this.startRowMethod = this.resolveMethod(this.startRowMethod, request.getClass(), "getStartRow");
            return (byte[]) this.invoke(this.startRowMethod, request);
        }

        public byte[] getStopRow(Object request) {
            this.stopRowMethod = this.resolveMethod(this.stopRowMethod, request.getClass(), "getStopRow");
            return (byte[]) this.invoke(this.stopRowMethod, request);
        }

        public Object getFilter(Object request) {
            this.filterMethod = this.resolveMethod(this.filterMethod, request.getClass(), "getFilter");
            return this.invoke(this.filterMethod, request);
        }

        public List getFilters(Object request) {
            this.filtersMethod = this.resolveMethod(this.filtersMethod, request.getClass(), "getFilters");
            return (List) this.invoke(this.filtersMethod, request);
        }

        public Object getOperator(Object request) {
            this.operatorMethod = this.resolveMethod(this.operatorMethod, request.getClass(), "getOperator");
            return this.invoke(this.operatorMethod, request);
        }

        /**
         * The Scan filter, WhileMatchFilter and SkipFilter each call getFilter through a handle of
         * their own, so a handle found on one of these classes is never used for another.
         */
        public Object getInnerFilter(Object request) {
            this.innerFilterMethod = this.resolveMethod(this.innerFilterMethod, request.getClass(), "getFilter");
            return this.invoke(this.innerFilterMethod, request);
        }

        public Object getSkippedFilter(Object request) {
            this.skippedFilterMethod = this.resolveMethod(this.skippedFilterMethod, request.getClass(), "getFilter");
            return this.invoke(this.skippedFilterMethod, request);
        }

        public byte[] getTableName(Object request) {
            this.tableNameMethod = this.resolveMethod(this.tableNameMethod, request.getClass(), "getTableName");
            return (byte[]) this.invoke(this.tableNameMethod, request);
        }
    }
}
