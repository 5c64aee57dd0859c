/*
 * Traces calls made through the MongoDB Java driver by hooking the driver methods listed in
 * openScope and turning each call into a Span that is timed and reported to a "MongoDB" chart.
 * Each traceX handler fetches the calling thread's TraceContext and builds a text label of the
 * form "[namespace] operation query". It then starts a span through an abstract factory method and
 * reports it with ProbeControl.exitEvent. The matching onXEnd handler calls endSpan, which takes
 * the span back from the same thread's context, completes it and passes it to completeSpan. Driver
 * objects are read through reflective handles that each TraceContext resolves once and then
 * reuses.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe2.Unit;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.util.BytecodeHook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the five span factory methods and completeSpan, and may override shouldPresize
 * and onSpanFinished.
 */
public abstract class MongoDbTracer extends AbstractInterceptor {
	/**
	 * Operation kinds, numbered 0 to 5 in the same order as the series names set in getConfig.
	 */
	public static final int		QUERY		= 0;
	public static final int		RETRIEVE	= 1;
	public static final int		UPDATE		= 2;
	public static final int		INSERT		= 3;
	public static final int		DELETE		= 4;
	public static final int		OTHER		= 5;

	/**
	 * Codes arriving as the int argument of traceFind; operationName and opFlags turn each one
	 * into a label and an operation kind.
	 */
	private static final int	FIND_CODE	= 0;
	private static final int	MORE_CODE	= 1;
	private static final int	WRITE_CODE	= 2;
	private static final int	COUNT_CODE	= 3;

	/**
	 * Called last in endSpan, after the span is completed and onSpanFinished has run.
	 */
	protected abstract void completeSpan(TraceContext context, Span span);

	/**
	 * originalOperation is one of QUERY to OTHER, as produced by toOpKind.
	 */
	protected abstract Span startSpan(TraceContext context, Object query, StringBuilder prefix, int originalOperation);

	protected abstract Span startListSpan(List docs, TraceContext context, StringBuilder prefix);

	protected abstract Span startOperation(TraceContext context, Object dbObject, String origin, Object dbMsg,
			int originalOperation, String prefix);

	protected abstract Span startBulkWrite(Object ops, TraceContext context, StringBuilder prefix);

	/**
	 * Each thread gets its own TraceContext, bound to this tracer and created on first get(), so
	 * the reflective handles it caches are never shared between threads.
	 */
	private ThreadLocal<TraceContext>	contexts	= new ThreadLocal<TraceContext>() {
														protected TraceContext createContext() {

															return new TraceContext(MongoDbTracer.this);
														}

														@Override
														protected TraceContext initialValue() {
															return createContext();
														}
													};

	/**
	 * Returns null while the engine is not ready; every trace handler treats null as "do not
	 * trace".
	 */
	protected TraceContext findContext() {
		if (engine.isReady()) {
			return threadContext();
		} else {
			return null;
		}
	}

	/**
	 * Unlike findContext this ignores the engine state, so endSpan can still reach the context a
	 * span was started on.
	 */
	public TraceContext threadContext() {
		return contexts.get();
	}

	@Override
	public MetricBuilder getConfig() {
		// The six series names follow the order of the constants QUERY through OTHER, so an
		// operation kind can index its series.
		ChartDescriptor result = (ChartDescriptor) MetricBuilder.create("MongoDB").setExpanded(true).setVisible(true)
				.setHidden(true).setNormalized(false);
		result.setSeriesNames(new String[] { "Query", "Retrieve data", "Update", "Insert", "Delete", "Other" });
		// Two counters per series: the number of executed operations and their average time in
		// milliseconds.
		result.addCounter("Executed Operations", Unit.COUNT, 1.0f, "eo", true);
		result.addCounter("Average Operation Execution Time", Unit.MILLIS, 1.0f, "at", true);
		return result;
	}

	@Override
	public InterceptionMethod[] openScope() {
		// Passed unchanged to every hook below.
		int flags = 24832;
		// shared by all hooks that only pass the first argument
		int[] firstArgument = { 0 };

		// Each hook names a target class, method and exact JVM signature descriptor, the indices
		// of the arguments to forward, and the handler name; a descriptor that differs from the
		// loaded driver's signature leaves that method unhooked.
		return new InterceptionMethod[] {
		// ***********************************************************************
		// The most generic data retrieval methods.

				new BytecodeHook("com/mongodb/DBPort", "go",
						"(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
						flags).withArgs(0, 1).withMethod("go"),
				new BytecodeHook("com/mongodb/DBPort", "call",
						"(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
						flags).withArgs(0, 1).withMethod("go"),

				// ***********************************************************************
				// This catches 'commands'

				new BytecodeHook(
						"com.mongodb.DB",
						"command",
						"(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;",
						flags).withArgs(firstArgument).withMethod("command"),

				// ***********************************************************************
				// These catch queries

				new BytecodeHook("com.mongodb.DBApiLayer$MyCollection", "__find",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;",
						flags).withArgs(firstArgument).withMethod("queryOp_0"),
				new BytecodeHook("com.mongodb.DBCollectionImpl", "find",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Lcom/mongodb/QueryResultIterator;",
						flags).withArgs(firstArgument).withMethod("queryOp_0"),

				// These catch updates
				new BytecodeHook("com.mongodb.DBApiLayer$MyCollection", "update",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						flags).withArgs(firstArgument).withMethod("queryOp_1"),
				new BytecodeHook("com.mongodb.DBCollectionImpl", "update",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						flags).withArgs(firstArgument).withMethod("queryOp_1"),

				// These catch deletes
				new BytecodeHook("com.mongodb.DBApiLayer$MyCollection", "remove",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						flags).withArgs(firstArgument).withMethod("queryOp_2"),
				new BytecodeHook("com.mongodb.DBCollectionImpl", "remove",
						"(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						flags).withArgs(firstArgument).withMethod("queryOp_2"),

				// Further collection operations
				new BytecodeHook("com.mongodb.DBCollection", "getCount",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J", flags).withArgs(
						firstArgument).withMethod("queryOp_3"),
				new BytecodeHook(
						"com.mongodb.DBCollection",
						"findAndModify",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;",
						flags).withArgs(0, 3).withMethod("findAndModify"),
				new BytecodeHook("com.mongodb.DBCollection", "mapReduce",
						"(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;", flags).withArgs(firstArgument)
						.withMethod("mapReduce"),
				new BytecodeHook("com.mongodb.DBCollection", "mapReduce",
						"(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;", flags).withArgs(firstArgument)
						.withMethod("mapReduce"),
				new BytecodeHook(
						"com.mongodb.DBCollection",
						"group",
						"(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;",
						flags).withArgs(firstArgument).withMethod("group"),
				new BytecodeHook("com.mongodb.DBCollection", "group", "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;",
						flags).withArgs(firstArgument).withMethod("group"),
				new BytecodeHook("com.mongodb.DBApiLayer$MyCollection", "insert",
						"(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						flags).withArgs(firstArgument).withMethod("insert"),
				new BytecodeHook("com.mongodb.DBCollectionImpl", "insert",
						"(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						flags).withArgs(firstArgument).withMethod("insert"),
				new BytecodeHook("com.mongodb.DBCollection", "aggregate",
						"(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;", flags).withArgs(
						firstArgument).withMethod("aggregate"),
				new BytecodeHook(
						"com.mongodb.DBCollectionImpl",
						"aggregate",
						"(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;",
						flags).withArgs(firstArgument).withMethod("aggregate"),
				new BytecodeHook(
						"com.mongodb.DBCollectionImpl",
						"executeBulkWriteOperation",
						"(ZLjava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/BulkWriteResult;",
						flags).withArgs(1).withMethod("bulk"), };
	}

	/**
	 * Handler for the low-level send methods: the opcode and query are read from msg, and the
	 * namespace is taken from coll.
	 */
	public void traceQuery(Class clasz, Object dbPort, Object msg, Object coll) {
		TraceContext tc = findContext();
		if (tc == null || dbPort == null) {
			return;
		}
		// When the context's enter() returns false, no span is started.
		if (!tc.enter()) {
			return;
		}

		Object opCode = tc.opCodeOf(msg);
		Object query = tc.queryOf(msg);
		// For example an opcode whose value is 2005 becomes RETRIEVE, which selects the chart
		// series and the span prefix.
		int op = toOpKind(tc, opCode);

		StringBuilder token;
		// shouldPresize returns false here, so the capacity lookup only runs in subclasses that
		// override it.
		if (shouldPresize()) {
			token = new StringBuilder(scriptProbe.capacityFor(op));
		} else {
			token = new StringBuilder();
		}
		appendNamespace(tc, coll, token);

		Span entry = startSpan(tc, query, token, op);
		ProbeControl.exitEvent(engine, entry);
	}

	/**
	 * Every onXEnd handler defers to endSpan.
	 */
	public void onQueryEnd(Class clasz) {
		endSpan();
	}

	/**
	 * The string "$cmd" stands in for the collection, so buildOperationText sees the namespace
	 * "$cmd", drops the operation name and prints msg as the query.
	 */
	public void traceCommand(Class clasz, Object dbPort, Object msg) {
		TraceContext tc = findContext();
		if (tc != null) {
			traceOperation(tc, "$cmd", null, msg, 0);
		}
	}

	public void onCommandEnd(Class clasz) {
		endSpan();
	}

	/**
	 * Whether string builders are created with a preset initial capacity.
	 * Turned off by default.
	 */
	protected boolean shouldPresize() {
		return false;
	}

	/**
	 * The label's namespace is resolved from dbPort, and the documents are handed whole to
	 * startListSpan.
	 */
	public void traceInsert(Class clasz, Object dbPort, List docs) {
		TraceContext tc = findContext();
		if (tc != null && dbPort != null) {
			if (!tc.enter()) {
				return;
			}
			StringBuilder token;
			if (shouldPresize()) {
				token = new StringBuilder(scriptProbe.capacityFor(INSERT));
			} else {
				token = new StringBuilder();
			}
			appendNamespace(tc, dbPort, token);
			Span entry = startListSpan(docs, tc, token);
			ProbeControl.exitEvent(engine, entry);
		}
	}

	public void onInsertEnd(Class cl) {
		endSpan();
	}

	/**
	 * The label comes from operationName(arg) and the kind from opFlags(arg); FIND_CODE gives
	 * "find" with kind 0, COUNT_CODE gives "count" with kind 0.
	 */
	public void traceFind(int arg, Class clasz, Object dbCollection, Object dbObject) {
		TraceContext tc = findContext();
		if (tc != null) {
			traceOperation(tc, dbCollection, operationName(arg), dbObject, opFlags(arg));
		}
	}

	public void onFindEnd(int arg, Class cl) {
		endSpan();
	}

	public void traceFindAndModify(Class clazz, Object coll, Object query, boolean arg) {
		TraceContext tc = findContext();
		if (tc != null) {
			// A true flag records the call as DELETE, otherwise as UPDATE.
			traceOperation(tc, coll, "findAndModify", query, (arg) ? DELETE : UPDATE);
		}
	}

	public void onFindAndModifyEnd(Class cl) {
		endSpan();
	}

	public void traceMapReduce(Class clazz, Object coll, Object cmd) {
		TraceContext tc = findContext();
		if (tc != null) {
			Object query;
			// The command may arrive as a Map, read by its "query" key, or as an object whose
			// getQuery is called reflectively.
			if (cmd instanceof Map) {
				query = ((Map) cmd).get("query");
			} else {
				query = tc.mapReduceQueryOf(cmd);
			}
			traceOperation(tc, coll, "mapReduce", query, 0);
		}
	}

	public void onMapReduceEnd(Class cl) {
		endSpan();
	}

	public void traceGroup(Class clazz, Object coll, Object param) {
		TraceContext tc = findContext();
		if (tc != null) {
			Object query;
			// As in traceMapReduce, a Map argument is read by key ("key") and any other object
			// through its "keys" field.
			if (param instanceof Map) {
				query = ((Map) param).get("key");
			} else {
				query = tc.keysOf(param);
			}
			traceOperation(tc, coll, "group", query, 0);
		}
	}

	public void onGroupEnd(Class cl) {
		endSpan();
	}

	/**
	 * The pipeline list goes in as the query, so buildOperationText prints it in brackets, one
	 * element after another.
	 */
	public void traceAggregate(Class clazz, Object coll, Object list) {
		TraceContext tc = findContext();
		if (tc != null) {
			traceOperation(tc, coll, "aggregate", list, 0);
		}
	}

	public void onAggregateEnd(Class cl) {
		endSpan();
	}

	public void traceBulkWrite(Class clazz, Object coll, Object op) {
		TraceContext context = findContext();
		if (context != null && coll != null) {
			if (!context.enter()) {
				return;
			}
			StringBuilder token;
			if (shouldPresize()) {
				token = new StringBuilder(scriptProbe.capacityFor(INSERT));
			} else {
				token = new StringBuilder();
			}
			appendNamespace(context, coll, token);
			// The text follows the "[namespace] " prefix, giving for example "[orders] bulk write
			// operation".
			token.append("bulk write operation");
			Span entry = startBulkWrite(op, context, token);
			ProbeControl.exitEvent(engine, entry);
		}
	}

	public void onBulkWriteEnd(Class cl) {
		endSpan();
	}

	/**
	 * Order matters: the span is completed first, then onSpanFinished runs, and completeSpan runs
	 * last, so both hooks see a finished span.
	 */
	private void endSpan() {
		TraceContext context = threadContext();
		// A null span means there is nothing to finish and all three steps are skipped.
		Span entry = context.exit(this);
		if (entry != null) {
			entry.complete(engine);
			onSpanFinished(context, entry);
			completeSpan(context, entry);
		}
	}

	/**
	 * No-op hook that subclasses may override.
	 */
	protected void onSpanFinished(TraceContext context, Span entry) {
	}

	/**
	 * Only FIND_CODE and COUNT_CODE have names; MORE_CODE and WRITE_CODE give null, so no
	 * operation name is printed.
	 */
	private String operationName(int exitName) {
		switch (exitName) {
		case FIND_CODE:
			return "find";
		case COUNT_CODE:
			return "count";
		default:
			return null;
		}
	}

	/**
	 * FIND_CODE and COUNT_CODE give 0, which is the value of QUERY.
	 */
	private int opFlags(int arg) {
		switch (arg) {
		case MORE_CODE:
			return UPDATE;
		case WRITE_CODE:
			return DELETE;
		default:
			return 0;
		}
	}

	/**
	 * A null collection starts no span, and neither does a refused enter(); the label is built
	 * only after enter() succeeds.
	 */
	private void traceOperation(TraceContext context, Object coll, String entry, Object query, int originalOperation) {
		if (coll != null) {
			if (!context.enter()) {
				return;
			}
			Span span = startOperation(context, coll, entry, query, originalOperation,
					buildOperationText(context, coll, entry, query, originalOperation, false));
			ProbeControl.exitEvent(engine, span);
		}
	}

	// default
	String buildOperationText(TraceContext context, Object coll, String name, Object query, int arg, boolean keepPrimitive) {
		// keepPrimitive here is the argument, not the field of the same name.
		StringBuilder token;
		if (shouldPresize()) {
			token = new StringBuilder(scriptProbe.capacityFor(arg));
		} else {
			token = new StringBuilder();
		}
		// The namespace returned is the bare name, without the brackets written into token.
		String span = appendNamespace(context, coll, token);
		// For "$cmd" and names starting with "system." the name is cleared, which also lets
		// appendMap print simple integer values.
		boolean findForCMD = span.equals("$cmd") || span.startsWith("system.");
		if (findForCMD) {
			name = null;
		}
		if (name != null) {
			token.append(name).append(" ");
		}
		// A List query is written as "[a, b]", each element formatted by appendValue.
		if (query instanceof List) {
			token.append('[');
			boolean first = true;
			for (Object o : (List) query) {
				if (first) {
					first = false;
				} else {
					token.append(", ");
				}
				appendValue(name, o, keepPrimitive, token);
			}
			token.append(']');
		} else {
			appendValue(name, query, keepPrimitive, token);
		}
		return token.toString();
	}

	/**
	 * A null value is written as "{}"; a Map is masked by appendMap unless keepPrimitive is true,
	 * in which case it is printed as is.
	 */
	private void appendValue(String exitName, Object o, boolean keepPrimitive, StringBuilder sb) {
		if (!keepPrimitive && o instanceof Map) {
			appendMap((Map) o, exitName, sb);
		} else {
			if (o == null) {
				sb.append("{}");
			} else {
				sb.append(o);
			}
		}
	}

	/**
	 * Keys are printed and values masked as "?", and nested maps are walked recursively. Example:
	 * with name "find" the map {age: 1, tags: {x: 2}} becomes "{age: ?, tags: {x: ?}}"; with name
	 * null, {isMaster: 1} becomes "{isMaster: 1}".
	 */
	private void appendMap(Map<?, ?> map, String name, StringBuilder exitName) {
		exitName.append("{");
		boolean first = true;
		Iterator<?> it = map.entrySet().iterator();
		while (it.hasNext()) {
			if (first == false) {
				exitName.append(", ");
			} else {
				first = false;
			}

			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
			exitName.append(entry.getKey());
			exitName.append(": ");
			Object value = (Object) entry.getValue();
			if (value instanceof Map) {
				appendMap((Map) value, name, exitName);
			} else {
				// A value is shown only when no operation name is set and isSimpleValue accepts
				// it.
				if (name == null && isSimpleValue(value)) {
					exitName.append(value);
				} else {
					exitName.append("?");
				}
			}
		}
		exitName.append("}");
	}

	/**
	 * Only the Integers 0, 1 and -1 count; every other value, including Long 1, is masked.
	 */
	private boolean isSimpleValue(Object arg) {
		if (arg instanceof Integer) {
			int x = ((Integer) arg).intValue();
			// Should we do this with overloaded methods instead?
			return x == 0 || x == 1 || x == -1;
		}
		return false;
	}

	/**
	 * Writes "[name] " into the builder and returns the name. A String collection is used
	 * directly; any other object is asked through getName, and a null result becomes "<unknown>".
	 */
	private String appendNamespace(TraceContext context, Object coll, StringBuilder originalOperation) {
		originalOperation.append("[");
		String name;
		if (coll instanceof String) {
			originalOperation.append(coll);
			name = (String) coll;
		} else {
			name = context.nameOf(coll);
			if (name != null) {
				originalOperation.append(name);
			} else {
				name = "<unknown>";
				originalOperation.append("<unknown>");
			}
		}
		originalOperation.append("] ");

		return name;
	}

	/**
	 * A null opCode, or one whose getValue returns null, gives OTHER.
	 */
	private int toOpKind(TraceContext context, Object opCode) {
		if (opCode == null) {
			return OTHER;
		}
		Integer op = context.valueOf(opCode);
		if (op == null) {
			return OTHER;
		}
		// Values not listed here also fall through to OTHER.
		switch (op.intValue()) {
			case 2004:
				return QUERY;
			case 2005:
				return RETRIEVE;
			case 2001:
				return UPDATE;
			case 2002:
				return INSERT;
			case 2006:
				return DELETE;
			default:
				return OTHER;
		}
	}

	/**
	 * Filled from PrimitiveDataConfig in configure.
	 */
	boolean	keepPrimitive;

	@Override
	public void configure(ConfigurableProbe config, ProbeState context, boolean reset) {
		super.configure(config, context, reset);
		// The cast requires the config to be a PrimitiveDataConfig; any other type throws
		// ClassCastException.
		keepPrimitive = ((PrimitiveDataConfig) config).getKeepPrimitive();
	}

	/**
	 * Per-thread holder of reflective handles. Each handle starts as UNRESOLVED_METHOD or UNRESOLVED_FIELD, and
	 * the result of every lookup is stored back for the next call.
	 */
	public static class TraceContext extends CallState<Span> {
		/**
		 * Each handle is resolved against the class of the first object passed in and then reused
		 * for later objects.
		 */
		private Method	opCodeMethod			= UNRESOLVED_METHOD;
		private Method	valueMethod				= UNRESOLVED_METHOD;
		private Method	nameMethod				= UNRESOLVED_METHOD;
		private Method	queryMethod				= UNRESOLVED_METHOD;
		/**
		 * Kept apart from queryMethod because its receiver is a map-reduce command rather than a
		 * message, though both methods are named getQuery.
		 */
		private Method	mapReduceQueryMethod	= UNRESOLVED_METHOD;
		private Field	keysField				= UNRESOLVED_FIELD;

		private TraceContext(AbstractInterceptor interceptor) {
			super(interceptor);
		}

		public Object opCodeOf(Object msg) {
			opCodeMethod = resolveMethod(opCodeMethod, msg.getClass(), "getOpCode");
			return invoke(opCodeMethod, msg);
		}

		public Object queryOf(Object msg) {
			queryMethod = resolveMethod(queryMethod, msg.getClass(), "getQuery");
			return invoke(queryMethod, msg);
		}

		public Object mapReduceQueryOf(Object msg) {
			mapReduceQueryMethod = resolveMethod(mapReduceQueryMethod, msg.getClass(), "getQuery");
			return invoke(mapReduceQueryMethod, msg);
		}

		public Object keysOf(Object msg) {
			keysField = resolveField(keysField, msg.getClass(), "keys");
			return invoke(keysField, msg);
		}

		public String nameOf(Object coll) {
			nameMethod = resolveMethod(nameMethod, coll.getClass(), "getName");
			return (String) invoke(nameMethod, coll);
		}

		public Integer valueOf(Object opCode) {
			valueMethod = resolveMethod(valueMethod, opCode.getClass(), "getValue");
			return (Integer) invoke(valueMethod, opCode);
		}
	}

	/**
	 * The opKind passed as mode selects the chart prefix through ChartDescriptor.prefixFor.
	 */
	public static class Span extends BaseEntry {
		private int		opKind;
		private String	label;

		public Span(CalleeProbe probe, int mode, String subject, String label, ChartDescriptor config) {
			// Without a chart config the subject is used unprefixed.
			super(probe, (config == null ? subject : config.prefixFor(mode) + subject));
			this.opKind = mode;
			this.label = label;
		}

		protected int getOpKind() {
			return opKind;
		}

		@Override
		public int getProbeId() {
			return -35;
		}

		/**
		 * Returns the label once and clears it, so a second call returns null.
		 */
		public String takeLabel() {
			try {
				return label;
			} finally {
				label = null;
			}
		}

		/**
		 * Resets an existing span in place with the same rules as the constructor and returns it,
		 * so spans can be reused.
		 */
		public Span reuse(CalleeProbe probe, int mode, String subject, String label, ChartDescriptor config) {
			this.opKind = mode;
			this.label = label;
			setup(probe, (config == null ? subject : config.prefixFor(mode) + subject));
			return this;
		}
	}
}
