/*
 * Records Cassandra statement executions as spans in the profiling call tree.
 * getInterceptionMethods hooks execute calls of the older driver API and the sync and async
 * request processors of the newer one; the trace methods classify the intercepted statement as
 * simple or bound, build a text for it and ask the subclass's createSpan for a span. A per-thread
 * CassandraContext carries the pending span from the entry hook to the matching end, complete,
 * begin, abort or traceCall hook, each of which calls takeEntry on it. Subclasses create and close
 * spans and may extend onSpanEnd and configureMetaData.
 */
package com.torrenex.agent.base.probe.impl;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.concurrent.CompletionStage;

public abstract class CassandraInterceptor extends AbstractProbe {
	/**
	 * Its value 1 is the one traceExecution tests to strip self time.
	 */
	public static final int STYLE_SYNC = 0;
	public static final int STYLE_ASYNC = 1;

	/**
	 * Kind codes passed to createSpan; their values follow the order of the two keys added in
	 * getMetaData.
	 */
	private static final int KIND_SIMPLE = 0;
	private static final int KIND_BOUND = 1;

	/**
	 * Each thread gets its own CassandraContext, built lazily and bound to this interceptor
	 * through the outer this.
	 */
	private ThreadLocal<CassandraContext> contextHolder = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new CassandraContext(CassandraInterceptor.this));

	protected CassandraInterceptor(boolean recording) {
		super(recording);
	}

	protected abstract CassandraSpan createSpan(CassandraContext context, int kind, String sql);

	protected abstract void closeSpan(CassandraContext context, CassandraSpan span);

	/**
	 * Returns null while the probe's contextImpl is inactive, so no span is started then; the
	 * end-side hooks use context() and run regardless.
	 */
	protected CassandraContext currentContext() {
		if (contextImpl.isActive()) {
			return context();
		}
		return null;
	}

	public CassandraContext context() {
		return contextHolder.get();
	}

	@Override
	public ProbeDescriptor getMetaData() {
		ProbeDescriptor builder = ProbeDescriptor.create("Cassandra")//$NON-NLS-1$
				.setHotspot(true).setCached(true).setLegacy(true).setControlObject(false);
		// Keys listed in KIND_SIMPLE, KIND_BOUND order.
		builder.addKeys(new String[] { "Statement execution", "Prepared statement execution" });
		builder.setSampled(true);
		builder.setOptional(true);
		// Called last, so an override can add to or adjust what was set above.
		configureMetaData(builder);
		return builder;
	}

	/**
	 * Default metrics; an override that skips super gets neither of these descriptors.
	 */
	protected void configureMetaData(ProbeDescriptor builder) {
		builder.addIntDescriptor("Executed Statements", MetricType.COUNT, 0, "es", true);
		builder.addIntDescriptor("Average Statement Execution Time", MetricType.DURATION, 0, "at", true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		long options = 24832;
		// The older driver's sync execute methods target execute_0 and its async ones execute_1
		// under CASSANDRA3_CONTEXT; the newer driver's processors target process and processAsync
		// under CASSANDRA_CONTEXT. In every definition parameter index 0 hands the statement to
		// the hook.
		return new InterceptionDefinition[] {
				new InterceptionDefinition("com.datastax.driver.core.Session", "execute", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;", options)//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_0").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),//$NON-NLS-1$
				new InterceptionDefinition("com.datastax.driver.core.Session", "executeAsync", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;", options)//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_1").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),//$NON-NLS-1$
				new InterceptionDefinition("com.datastax.driver.core.SessionManager", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", options)//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_0").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),//$NON-NLS-1$
				new InterceptionDefinition("com.datastax.driver.core.SessionManager", "executeAsync", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;", options)//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_1").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),//$NON-NLS-1$

				new InterceptionDefinition("com.datastax.driver.core.AbstractSession", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", options)//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_0").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),//$NON-NLS-1$

				new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestSyncProcessor", "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;", 8448L)//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("process").setScope(InstrumentedLibrary.CASSANDRA_CONTEXT),//$NON-NLS-1$
				new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestAsyncProcessor", "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Ljava/util/concurrent/CompletionStage;", //$NON-NLS-1$
						268443648L)
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("processAsync").setScope(InstrumentedLibrary.CASSANDRA_CONTEXT) };//$NON-NLS-1$

	}

	/**
	 * For the newer driver: classifies by class, builds text through the accessor, creates a span
	 * and passes it to ProbeRegistry.exitSite. Does nothing when the probe is inactive or the
	 * context is not available; the statement must be non-null, as getClass is called on it.
	 */
	public void traceStatement(StatementAccessor statementAccessor, Object statement) {
		CassandraContext context = currentContext();
		if (context != null && context.isAvailable()) {
			Class<? extends Object> statementClass = statement.getClass();
			int kind = kindOfClass(statementClass);
			String sql = statementText(statementAccessor, kind, statement, statementClass);
			CassandraSpan span = createSpan(context, kind, sql);
			ProbeRegistry.exitSite(contextImpl, span);
		}
	}

	/**
	 * A null span from takeEntry means none is pending and nothing is closed; otherwise
	 * contextImpl is attached, the subclass closes the span, then onSpanEnd runs, in that order.
	 */
	public void endSpan() {
		CassandraContext context = context();
		CassandraSpan span = context.takeEntry(this);
		if (span != null) {
			span.setAttachedValue(contextImpl);
			closeSpan(context, span);
			onSpanEnd(context, span);
		}
	}

	/**
	 * Takes and drops any pending span without recording it; abortSpan does the same.
	 */
	public void beginSpan() {
		context().takeEntry(this);
	}

	public void abortSpan() {
		context().takeEntry(this);
	}

	/**
	 * The result must be a CompletionStage whenever a span is pending, since it is cast and
	 * wrapped. The returned CompletableFuture replaces the original, so recording happens when the
	 * driver's stage completes, possibly on another thread, which is why onSpanEnd gets a null
	 * context. Failed completions, or completions while not recording, leave the span unrecorded;
	 * with no pending span the result is returned untouched.
	 */
	public Object traceCall(Object syncJob) {
		final CassandraSpan span = context().takeEntry(this);
		if (span != null) {
			syncJob = ((CompletionStage<?>) syncJob).whenComplete((result, throwable) -> {
				if (throwable == null && recording) {
					ThreadContext.finishTiming(span);
					onSpanEnd((CassandraContext) null, span);
					contextImpl.recordNode(span);
				}
			}).toCompletableFuture();
		}
		return syncJob;
	}

	public void completeSpan() {
		CassandraContext context = context();
		CassandraSpan span = context.takeEntry(this);
		if (span != null) {
			span.setAttachedValue(contextImpl);
			closeSpan(context, span);
			onSpanEnd(context, span);
		}
	}

	/**
	 * For the older driver: the same flow as traceStatement, but classifying with kindOfStatement
	 * and building text with extractText.
	 */
	public void traceExecution(int style, StatementExtractor statementExtractor, Object statement) {
		CassandraContext context = currentContext();
		if (context != null && context.isAvailable()) {
			int kind = kindOfStatement(statement);
			String sql = extractText(statementExtractor, kind, statement);
			CassandraSpan span = createSpan(context, kind, sql);
			ProbeRegistry.exitSite(contextImpl, span);
			// STYLE_ASYNC: self time is removed after the span went through exitSite.
			if (style == 1) {
				span.removeSelfTime();
			}
		}
	}

	/**
	 * Like traceStatement, except the span starts as a phase on the context's thread context
	 * instead of going through exitSite.
	 */
	public void traceAsyncStatement(StatementAccessor statementAccessor, Object statement) {
		CassandraContext context = currentContext();
		if (context != null && context.isAvailable()) {
			Class<? extends Object> statementClass = statement.getClass();
			int kind = kindOfClass(statementClass);
			String sql = statementText(statementAccessor, kind, statement, statementClass);
			CassandraSpan span = createSpan(context, kind, sql);
			context.threadContext.beginPhase(span, 8192);
		}
	}

	/**
	 * No-op hook for subclasses; an override must accept a null context, as traceCall passes one.
	 */
	protected void onSpanEnd(CassandraContext context, CassandraSpan span) {
	}

	/**
	 * Returns KIND_BOUND only when the == test of the runtime class name against the older
	 * driver's bound statement name succeeds; every other statement, batches included, is
	 * KIND_SIMPLE.
	 */
	private int kindOfStatement(Object statement) {
		if (statement.getClass().getName() == "com.datastax.driver.core.BoundStatement") { //$NON-NLS-1$
			return KIND_BOUND;
		} else {
			return KIND_SIMPLE;
		}
	}

	/**
	 * Same test against the newer driver's bound statement class.
	 */
	private int kindOfClass(Class<? extends Object> statementClass) {
		if (statementClass.getName() == "com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement") { //$NON-NLS-1$
			return KIND_BOUND;
		} else {
			return KIND_SIMPLE;
		}
	}

	/**
	 * Example: a DefaultSimpleStatement whose getSimple returns "SELECT * FROM t" yields that
	 * text, and a DefaultBatchStatement yields "<batch execution>"; a bound statement with a null
	 * prepared statement or text, or any other simple class, yields "<unknown>".
	 */
	private String statementText(StatementAccessor statementAccessor, int kind, Object statement, Class<? extends Object> statementClass) {
		if (kind == KIND_BOUND) {
			// Two steps: first the prepared statement, then its text; either may be null.
			Object pss = statementAccessor.getStatement(statement);
			if (pss != null) {
				Object bound = statementAccessor.getBound(pss);
				if (bound != null) {
					return String.valueOf(bound);
				}
			}
		} else if (kind == KIND_SIMPLE) {
			String statementClassName = statementClass.getName();
			if (statementClassName == "com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement") { //$NON-NLS-1$
				Object simple = statementAccessor.getSimple(statement);
				if (simple != null) {
					return String.valueOf(simple);
				}
			} else if (statementClassName == "com.datastax.oss.driver.internal.core.cql.DefaultBatchStatement") { //$NON-NLS-1$
				return "<batch execution>"; //$NON-NLS-1$
			}
		}

		return "<unknown>"; //$NON-NLS-1$
	}

	/**
	 * Unlike statementText, a simple statement is rendered with its own toString. A missing
	 * prepared statement or values give "<unknown>"; a kind outside the two codes gives an empty
	 * string.
	 */
	private String extractText(StatementExtractor statementExtractor, int kind, Object statement) {
		StringBuilder statementBuilder = new StringBuilder();
		if (kind == KIND_BOUND) {
			Object pss = statementExtractor.getStatement(statement);
			if (pss != null) {
				Object bound = statementExtractor.getValues(pss);
				if (bound != null) {
					statementBuilder.append(bound);
				} else {
					statementBuilder.append("<unknown>"); //$NON-NLS-1$
				}
			} else {
				statementBuilder.append("<unknown>"); //$NON-NLS-1$
			}
		} else if (kind == KIND_SIMPLE) {
			statementBuilder.append(statement);
		}
		return statementBuilder.toString();
	}

	public static interface StatementExtractor {
		Object getStatement(Object statement);

		Object getValues(Object statement);
	}

	public static interface StatementAccessor {
		Object getStatement(Object statement);

		Object getBound(Object statement);

		Object getSimple(Object statement);
	}

	/**
	 * Its display name is the text prefixed with the descriptor's label for paramIndex, or the
	 * bare text when no descriptor is given.
	 */
	protected static class CassandraSpan extends MetricsNode {
		private int paramIndex;
		private String sql;

		public CassandraSpan(ProbeContext threadContext, int paramIndex, String sql, ProbeDescriptor metaDataBuilder) {
			super(threadContext, metaDataBuilder == null ? sql : metaDataBuilder.getSettings().getLabel(paramIndex) + sql);
			this.paramIndex = paramIndex;
			this.sql = sql;
		}

		int getIndex() {
			return paramIndex;
		}

		@Override
		public int getTypeCode() {
			return -36;
		}

		/**
		 * Hands out the text once: the finally clears the field after the return value is taken,
		 * so a second call returns null.
		 */
		public String takeText() {
			try {
				return sql;
			} finally {
				sql = null;
			}
		}

		/**
		 * Reuses this span for a new statement, setting the same fields and name as the
		 * constructor, and returns this for chaining.
		 */
		public CassandraSpan reset(ProbeContext threadContext, int paramIndex, String sql, ProbeDescriptor metaDataBuilder) {
			this.paramIndex = paramIndex;
			this.sql = sql;
			setPayloadByName(threadContext, metaDataBuilder == null ? sql : metaDataBuilder.getSettings().getLabel(paramIndex) + sql);
			return this;
		}
	}

	protected static class CassandraContext extends AbstractProbe.StateHolder<CassandraSpan> {
		/**
		 * Private, so only the contextHolder factory in the outer class creates contexts.
		 */
		private CassandraContext(AbstractProbe bi) {
			super(bi);
		}
	}

}
