/*
 * Receives callbacks from instrumented Hibernate and JDBC methods and keeps per-session query
 * state for them. The begin and track methods create an InterceptionState.PendingResult, holding
 * query text and a numeric kind, only while the session's pending slot is empty, so the first call
 * to fill the slot keeps it until something clears it. attachPendingQuery can move that entry onto
 * a returned query object, and restorePendingQuery later takes it back from a FrameDataWrapper
 * payload and marks it restored for finishRestoredQuery or abortRestoredQuery. sessionState(),
 * tracker and contextImpl come from HibernateInterceptor; many entry points return at once when
 * contextImpl is inactive, while the end, exit and clearing methods have no such check.
 */
package com.torrenex.agent.base.hibernate;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

public class HibernateQueryInterceptor extends HibernateInterceptor {
	/**
	 * Owner class and method of the batching hooks: the class is used by the addToBatch4 and
	 * performExecution entries of the cascade table, and the method name is shared with the
	 * BatchImpl entry there.
	 */
	static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";
	static final String PERFORM_EXECUTION_METHOD = "performExecution";
	/**
	 * Prefixes end in a slash so that a simple class name can be appended; the cascade table
	 * builds owners such as org/hibernate/collection/internal/PersistentSet this way.
	 */
	static final String COLLECTION_IMPL_PREFIX = "org/hibernate/collection/internal/";
	/**
	 * The same simple names appended to this prefix give a second block of collection entries
	 * matching the internal block in method, descriptor, hook and parameter index, so the two
	 * blocks have to be edited together.
	 */
	static final String COLLECTION_SPI_PREFIX = "org/hibernate/collection/spi/";
	/**
	 * Owner of the seven addAction entries, one per action class, each passing parameter 0 to the
	 * addAction hook.
	 */
	static final String ACTION_QUEUE_CLASS2 = "org/hibernate/engine/spi/ActionQueue";
	/**
	 * Owner of three addCollection overloads, all routed to collectionAdd, the same hook used by
	 * the single-element collection methods.
	 */
	static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS2 = "org/hibernate/engine/internal/StatefulPersistenceContext";
	/**
	 * Each entry on QueryImpl, CriteriaImpl, SQLQueryImpl and CollectionFilterImpl is scoped to
	 * HIBERNATE_4 and routed by class: QueryImpl to query_0, CriteriaImpl to criteria,
	 * SQLQueryImpl to query_1 and CollectionFilterImpl to query_3.
	 */
	static final String QUERY_IMPL_CLASS2 = "org/hibernate/internal/QueryImpl";
	static final String CRITERIA_IMPL_CLASS2 = "org/hibernate/internal/CriteriaImpl";
	static final String SQL_QUERY_IMPL_CLASS2 = "org/hibernate/internal/SQLQueryImpl";
	static final String COLLECTION_FILTER_IMPL_CLASS2 = "org/hibernate/internal/CollectionFilterImpl";
	/**
	 * Used twice: autoFlushIfRequired goes to the autoFlush hook with no scope set, and
	 * initializeCollection appears in the cascade table.
	 */
	static final String SESSION_IMPL_CLASS2 = "org/hibernate/internal/SessionImpl";
	/**
	 * doScroll, doList and doExecuteUpdate here share query_0 with QueryImpl, while iterate goes
	 * to its own abstractIterate hook.
	 */
	static final String ABSTRACT_PRODUCED_QUERY_CLASS = "org/hibernate/query/internal/AbstractProducedQuery";
	static final String QUERY_COLLECTION_FILTER_CLASS = "org/hibernate/query/internal/CollectionFilterImpl";
	/**
	 * Routed to query_1 like SQLQueryImpl; the NativeQueryImpl name suffix is also what beginQuery
	 * tests to choose kind 1.
	 */
	static final String QUERY_NATIVE_QUERY_CLASS = "org/hibernate/query/internal/NativeQueryImpl";
	/**
	 * scroll and doScroll on this class go to scroll6 with a flag value different from the one its
	 * doList and doExecuteUpdate entries use for sqm6_0.
	 */
	private static final String SQM_QUERY_SQM_IMPL_CLASS = "org/hibernate/query/sqm/internal/QuerySqmImpl";
	private static final String SQM_SELECTION_QUERY_CLASS = "org/hibernate/query/sqm/internal/SqmSelectionQueryImpl";
	private static final String SQL_NATIVE_QUERY_CLASS = "org/hibernate/query/sql/internal/NativeQueryImpl";
	/**
	 * ProcedureCallImpl and SqmSelectionQueryImpl entries go to query6_0, and the NativeQueryImpl
	 * under query/sql goes to query6_1.
	 */
	private static final String PROCEDURE_CALL_IMPL_CLASS = "org/hibernate/procedure/internal/ProcedureCallImpl";
	/**
	 * Written with dots, unlike most owner constants; it is used for executeQuery, routed to
	 * deferredQuery, and for four constructor overloads routed to deferredInit.
	 */
	private static final String DEFERRED_RESULT_SET_CLASS = "org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess";
	/**
	 * Gets the same split as QuerySqmImpl: doScroll to scroll6, doList and doExecuteUpdate to
	 * sqm6_0.
	 */
	private static final String SQM_QUERY_IMPL_CLASS = "org/hibernate/query/sqm/internal/SqmQueryImpl";

	/**
	 * Accessor the hooks call to read Hibernate objects that they see only as Object; each method
	 * turns an intercepted object into query text, an entity, a payload holder or a replacement
	 * result.
	 */
	public static interface QueryAccessor extends EntityDescriber {
		/**
		 * The returned object replaces the query result that attachPendingQuery hands back to the
		 * instrumented caller; its reflection exceptions propagate through that method's throws
		 * Throwable.
		 */
		Object attachMetrics(Object target, MetricsNode result)
				throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

		/**
		 * Called by trackCriteria on the intercepted object; the returned text is stored with kind
		 * 4.
		 */
		String criteriaQuery(Object result);

		/**
		 * Called by trackDescribedEntity, whose returned entity goes straight to
		 * tracker.trackEntity.
		 */
		Object entity(Object entity);

		/**
		 * Called by trackKeyed; its text is stored with kind 4.
		 */
		String keyedQuery(Object configuration);

		/**
		 * Callers pass their batchOperation flag as the second argument (false from
		 * beginDescribed, true from beginDescribedAction and trackWithContext) and
		 * InterceptionState.DEFAULT_MODE as the third.
		 */
		String queryString(Object executor, boolean modeSet, boolean includeParameters);

		/**
		 * trackSqlText treats a null or empty return as nothing to record.
		 */
		String sqlString(Object configuration);

		/**
		 * restorePendingQuery only acts on a FrameDataWrapper return; any other object or null
		 * leaves the state alone.
		 */
		Object payloadSource(Object frame);

		/**
		 * A null return makes resolveAndTrack skip trackResult.
		 */
		Object resolveEntity(Object iterator, Object node);
	}

	/**
	 * Both arguments go unchanged to HibernateInterceptor.
	 */
	public HibernateQueryInterceptor(InterceptionState state, boolean callbackEnabled) {
		super(state, callbackEnabled);
	}

	/**
	 * Records an entity returned by a query action, but only while both session flags are set.
	 */
	public void onAfterQuery(Object actionResult) {
		if (!contextImpl.isActive()) {
			return;
		}
		InterceptionState.SessionState state = sessionState();
		InterceptionState.StateFlags flags = state.flags;
		// beginStatementBatch, endStatementBatch and restoreCollection clear both flags and
		// resumeCollection sets them, so this check follows those calls.
		if (flags.collecting && flags.tracking) {
			// The third argument is true here, false in onLoadEntity and null in onEntityChange
			// and trackDescribedEntity, so the tracker gets three different markers for the same
			// entity type.
			tracker.trackEntity(state, actionResult, true);
		}
	}

	/**
	 * Has no isActive check; the two flags alone decide whether the tracker opens a batch.
	 */
	public void onBatchStart() {
		InterceptionState.SessionState state = sessionState();
		InterceptionState.StateFlags flags = state.flags;
		if (flags.collecting && flags.tracking) {
			tracker.beginBatch(state);
		}
	}

	/**
	 * Gated by the same two flags as onBatchStart; if the flags changed between the two calls, a
	 * begun batch is not ended here.
	 */
	public void onBatchEnd() {
		InterceptionState.SessionState state = sessionState();
		InterceptionState.StateFlags flags = state.flags;
		if (flags.collecting && flags.tracking) {
			tracker.endBatch(state);
		}
	}

	/**
	 * Not gated by the collecting and tracking flags, only by the active context; the entity comes
	 * from the accessor instead of the argument.
	 */
	public void trackDescribedEntity(QueryAccessor describer, Object target) {
		if (!contextImpl.isActive()) {
			return;
		}
		InterceptionState.SessionState state = sessionState();
		tracker.trackEntity(state, describer.entity(target), null);
	}

	/**
	 * Tracks the argument itself with a null marker and ignores the session flags.
	 */
	public void onEntityChange(Object result) {
		if (!contextImpl.isActive()) {
			return;
		}
		InterceptionState.SessionState state = sessionState();
		tracker.trackEntity(state, result, null);
	}

	/**
	 * Same as onEntityChange except the marker is false.
	 */
	public void onLoadEntity(Object result) {
		if (!contextImpl.isActive()) {
			return;
		}
		tracker.trackEntity(sessionState(), result, false);
	}

	/**
	 * Opens a tracker batch without checking the active context or the flags, then switches both
	 * flags off.
	 */
	public void beginStatementBatch() {
		InterceptionState.SessionState state = sessionState();
		tracker.beginBatch(state);
		// With both flags false, onAfterQuery, onBatchStart and onBatchEnd do nothing until
		// resumeCollection turns them back on.
		state.flags.update(false, false);
	}

	/**
	 * Also clears both flags instead of restoring their earlier values, so after a statement batch
	 * collection stays off until resumeCollection runs.
	 */
	public void endStatementBatch() {
		InterceptionState.SessionState state = sessionState();
		tracker.endBatch(state);
		state.flags.update(false, false);
	}

	/**
	 * Turns both flags on only while the context is active; when inactive the flags keep their
	 * current values.
	 */
	public void resumeCollection() {
		if (!contextImpl.isActive()) {
			return;
		}
		InterceptionState.SessionState state = sessionState();
		state.flags.update(true, true);
	}

	/**
	 * Clears both flags unconditionally, with no active-context check, so it works as the
	 * counterpart of resumeCollection.
	 */
	public void restoreCollection() {
		InterceptionState.SessionState state = sessionState();
		state.flags.update(false, false);
	}

	/**
	 * Records criteria query text from the accessor as kind 4.
	 */
	public void trackCriteria(QueryAccessor executor, Object result) {
		if (contextImpl.isActive()) {
			InterceptionState.QueryState queryState = sessionState().query;
			// An existing pending result is kept; a nested criteria call inside another recorded
			// query adds nothing, and the accessor is not even asked for the text.
			if (queryState.pendingResult == null) {
				queryState.pendingResult = new InterceptionState.PendingResult(contextImpl,
						executor.criteriaQuery(result), 4, null);
			}
		}

	}

	/**
	 * Only moves the tracker in and out of a level; endEntityBatch does the matching exit, so the
	 * two calls belong together on every path.
	 */
	public void beginEntityBatch() {
		tracker.enter();
	}

	public void endEntityBatch() {
		tracker.exit();
	}

	/**
	 * Records keyed query text as kind 4 under the same empty-slot rule as trackCriteria.
	 */
	public void trackKeyed(QueryAccessor iterator, Object cursor) {
		if (contextImpl.isActive()) {
			InterceptionState.QueryState queryState = sessionState().query;
			if (queryState.pendingResult == null) {
				queryState.pendingResult = new InterceptionState.PendingResult(contextImpl,
						iterator.keyedQuery(cursor), 4, null);
			}
		}
	}

	/**
	 * Same enter and exit pairing as beginEntityBatch and endEntityBatch.
	 */
	public void beginLoadBatch() {
		tracker.enter();
	}

	public void endLoadBatch() {
		tracker.exit();
	}

	/**
	 * Records the described query with batchOperation false; beginDescribedAction is the same call
	 * with true.
	 */
	public void beginDescribed(int queryKind, QueryAccessor describer, Object target) {
		if (contextImpl.isActive()) {
			createStatementEntry(describer, queryKind, target, false);
		}
	}

	/**
	 * Shared by beginDescribed and beginDescribedAction, which check the active context first; it
	 * reads sessionState() without checking itself.
	 */
	private void createStatementEntry(QueryAccessor describer, int queryKind, Object target, boolean batchOperation) {
		InterceptionState.QueryState queryState = sessionState().query;
		// For example, beginQuery on a NativeQueryImpl target with an empty slot stores
		// queryString(target, true, DEFAULT_MODE) with kind 1; a second call before the slot is
		// cleared leaves that entry in place.
		if (queryState.pendingResult == null) {
			queryState.pendingResult = new InterceptionState.PendingResult(contextImpl,
					describer.queryString(target, batchOperation, InterceptionState.DEFAULT_MODE), queryKind, null);
		}
	}

	/**
	 * Same enter and exit pairing as beginEntityBatch and endEntityBatch.
	 */
	public void beginCollectionBatch() {
		tracker.enter();
	}

	public void endCollectionBatch() {
		tracker.exit();
	}

	/**
	 * The kind comes from the caller; beginQuery passes 0 or 1 here.
	 */
	public void beginDescribedAction(int actionKind, QueryAccessor describer, Object target) {
		if (contextImpl.isActive()) {
			createStatementEntry(describer, actionKind, target, true);
		}
	}

	/**
	 * Same enter and exit pairing as beginEntityBatch and endEntityBatch.
	 */
	public void beginSqlBatch() {
		tracker.enter();
	}

	public void endSqlBatch() {
		tracker.exit();
	}

	/**
	 * Records the query as kind 0 and marks it for binding, which is what lets attachPendingQuery
	 * move it onto the returned object.
	 */
	public void trackWithContext(QueryAccessor resultGroup, Object recordGroup) {
		if (contextImpl.isActive()) {
			InterceptionState.QueryState queryState = sessionState().query;
			if (queryState.pendingResult == null) {
				// bindPending is set only together with a new entry; when a result is already
				// pending, neither the flag nor the entry changes.
				queryState.bindPending = true;
				queryState.pendingResult = new InterceptionState.PendingResult(contextImpl,
						resultGroup.queryString(recordGroup, true, InterceptionState.DEFAULT_MODE), 0, null);
			}
		}
	}

	/**
	 * Drops the binding mark before reset() so that no later attachPendingQuery acts on this query
	 * state.
	 */
	public void clearPendingQuery() {
		InterceptionState.QueryState queryState = sessionState().query;
		queryState.bindPending = false;
		queryState.reset();
	}

	/**
	 * Each entry names an owner class, method name and JVM descriptor, a long flag value, the
	 * target hook name and usually a library scope; entries routed to one hook let a single hook
	 * serve equivalent methods across Hibernate class layouts.
	 */
	@Override
	public InterceptionDefinition[] queryInterceptions() {
		// The four DeferredResultSetAccess constructors differ only in descriptor and all pass
		// parameter index 2 to deferredInit with filter index 2; counting from zero, that is the
		// ExecutionContext in each descriptor, after JdbcSelect or JdbcOperationQuerySelect and
		// JdbcParameterBindings.
		return new InterceptionDefinition[] {
				new InterceptionDefinition(QUERY_IMPL_CLASS2, "scroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;",
						34359738624L).setTargetMethodName("query_0")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(QUERY_IMPL_CLASS2, "list", "()Ljava/util/List;", 34359738624L)
						.setTargetMethodName("query_0").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(QUERY_IMPL_CLASS2, "iterate", "()Ljava/util/Iterator;", 34359738624L)
						.setTargetMethodName("query_0").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(QUERY_IMPL_CLASS2, "executeUpdate", "()I", 34359738624L)
						.setTargetMethodName("query_0").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(CRITERIA_IMPL_CLASS2, "scroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;",
						34359738624L).setTargetMethodName("criteria")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(CRITERIA_IMPL_CLASS2, "list", "()Ljava/util/List;", 34359738624L)
						.setTargetMethodName("criteria").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQL_QUERY_IMPL_CLASS2, "scroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;",
						34359738624L).setTargetMethodName("query_1")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQL_QUERY_IMPL_CLASS2, "list", "()Ljava/util/List;", 34359738624L)
						.setTargetMethodName("query_1").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQL_QUERY_IMPL_CLASS2, "iterate", "()Ljava/util/Iterator;",
						34359738624L).setTargetMethodName("query_1")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQL_QUERY_IMPL_CLASS2, "executeUpdate", "()I", 34359738624L)
						.setTargetMethodName("query_1").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS2, "list", "()Ljava/util/List;",
						34359738624L).setTargetMethodName("query_3")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS2, "iterate", "()Ljava/util/Iterator;",
						34359738624L).setTargetMethodName("query_3")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SESSION_IMPL_CLASS2, "autoFlushIfRequired", "(Ljava/util/Set;)Z",
						16640L).setTargetMethodName("autoFlush"),
				new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doScroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359738624L).setTargetMethodName("query_0")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doList", "()Ljava/util/List;",
						34359738624L).setTargetMethodName("query_0")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "iterate", "()Ljava/util/Iterator;",
						34359738624L).setTargetMethodName("abstractIterate")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doExecuteUpdate", "()I",
						34359738624L).setTargetMethodName("query_0")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(QUERY_COLLECTION_FILTER_CLASS, "list", "()Ljava/util/List;",
						34359738624L).setTargetMethodName("query_3")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(QUERY_COLLECTION_FILTER_CLASS, "iterate", "()Ljava/util/Iterator;",
						34359738624L).setTargetMethodName("query_3")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(QUERY_NATIVE_QUERY_CLASS, "doScroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359738624L).setTargetMethodName("query_1")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(QUERY_NATIVE_QUERY_CLASS, "doList", "()Ljava/util/List;", 34359738624L)
						.setTargetMethodName("query_1").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(QUERY_NATIVE_QUERY_CLASS, "doExecuteUpdate", "()I", 34359738624L)
						.setTargetMethodName("query_1").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQM_QUERY_SQM_IMPL_CLASS, "scroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359755008L).setTargetMethodName("scroll6")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQM_QUERY_SQM_IMPL_CLASS, "doScroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359755008L).setTargetMethodName("scroll6")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQM_QUERY_SQM_IMPL_CLASS, "doList", "()Ljava/util/List;",
						34359738624L).setTargetMethodName("sqm6_0").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQM_QUERY_SQM_IMPL_CLASS, "doExecuteUpdate", "()I", 34359738624L)
						.setTargetMethodName("sqm6_0").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "scroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359738624L).setTargetMethodName("query6_0")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "doScroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359738624L).setTargetMethodName("query6_0")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "doList", "()Ljava/util/List;",
						34359738624L).setTargetMethodName("query6_0")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "doExecuteUpdate", "()I", 34359738624L)
						.setTargetMethodName("query6_0").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQM_SELECTION_QUERY_CLASS, "doScroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359738624L).setTargetMethodName("query6_0")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQM_SELECTION_QUERY_CLASS, "doList", "()Ljava/util/List;",
						34359738624L).setTargetMethodName("query6_0")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQL_NATIVE_QUERY_CLASS, "scroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359738624L).setTargetMethodName("query6_1")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQL_NATIVE_QUERY_CLASS, "doScroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359738624L).setTargetMethodName("query6_1")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQL_NATIVE_QUERY_CLASS, "doList", "()Ljava/util/List;", 34359738624L)
						.setTargetMethodName("query6_1").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQL_NATIVE_QUERY_CLASS, "doExecuteUpdate", "()I", 34359738624L)
						.setTargetMethodName("query6_1").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(DEFERRED_RESULT_SET_CLASS, "executeQuery", "()V", 34359738624L)
						.setTargetMethodName("deferredQuery").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(DEFERRED_RESULT_SET_CLASS, "<init>",
						"(Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;"
								+ "Ljava/util/function/Function;)V",
						6144L).setTargetMethodName("deferredInit")
								.setEnterParameterIndices(new int[] { 2 }).setFilterIndex(2)
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(DEFERRED_RESULT_SET_CLASS, "<init>",
						"(Lorg/hibernate/sql/exec/spi/JdbcOperationQuerySelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;"
								+ "Lorg/hibernate/sql/exec/spi/ExecutionContext;Ljava/util/function/Function;)V",
						6144L).setTargetMethodName("deferredInit")
								.setEnterParameterIndices(new int[] { 2 }).setFilterIndex(2)
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(DEFERRED_RESULT_SET_CLASS, "<init>",
						"(Lorg/hibernate/sql/exec/spi/JdbcOperationQuerySelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;"
								+ "Lorg/hibernate/sql/exec/spi/ExecutionContext;Lorg/hibernate/sql/exec/spi/JdbcSelectExecutor$StatementCreator;I)V",
						6144L).setTargetMethodName("deferredInit")
								.setEnterParameterIndices(new int[] { 2 }).setFilterIndex(2)
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(DEFERRED_RESULT_SET_CLASS, "<init>",
						"(Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;"
								+ "Lorg/hibernate/sql/exec/spi/ExecutionContext;Lorg/hibernate/sql/exec/spi/JdbcSelectExecutor$StatementCreator;I)V",
						6144L).setTargetMethodName("deferredInit")
								.setEnterParameterIndices(new int[] { 2 }).setFilterIndex(2)
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "doScroll",
						"(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
						34359755008L).setTargetMethodName("scroll6")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 34359738624L)
						.setTargetMethodName("sqm6_0").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I", 34359738624L)
						.setTargetMethodName("sqm6_0").setScope(InstrumentedLibrary.HIBERNATE_4) };
	}

	/**
	 * Parameter indices count from zero, as the paired overloads show: PersistentList.add(Object)
	 * uses 0 and add(int, Object) uses 1, so both hand the element to collectionAdd;
	 * PersistentMap.put passes 0 and 1, key and value.
	 */
	@Override
	public InterceptionDefinition[] cascadeInterceptions() {
		// Built before the array so that one object can be both an element of the table and the
		// enter hook of the load entry that takes SharedSessionContractImplementor and LockOptions
		// without the Boolean.
		InterceptionDefinition loadPlanLoader = new InterceptionDefinition(
				"org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load",
				"(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;"
						+ "Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;",
				34359738624L).setTargetMethodName("loadPlan").setScope(InstrumentedLibrary.HIBERNATE_4);
		// Groups entries by concern: Cascade.cascade overloads picking the entity argument (1 or
		// 4), batch execution on BatchingBatch, BatchImpl and java/sql/Statement, action execute
		// and addAction, flush and save-or-update listeners, collection and map mutators under
		// both prefixes, and entity loading and initialization.
		return new InterceptionDefinition[] {
				new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade",
						"(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V",
						16384L).setTargetMethodName("cascade").setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade",
						"(Lorg/hibernate/engine/spi/CascadingAction;Lorg/hibernate/engine/internal/CascadePoint;"
								+ "Lorg/hibernate/event/spi/EventSource;Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;"
								+ "Ljava/lang/Object;)V",
						16384L).setTargetMethodName("cascade").setEnterParameterIndices(new int[] { 4 }),
				new InterceptionDefinition(BATCHING_BATCH_CLASS, "addToBatch", "()V",
						34359744512L).setTargetMethodName("addToBatch4")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(BATCHING_BATCH_CLASS, PERFORM_EXECUTION_METHOD, "()V", 16384L)
						.setTargetMethodName("performExecution"),
				new InterceptionDefinition("org.hibernate.engine.jdbc.batch.internal.BatchImpl", "addToBatch",
						"(Lorg/hibernate/engine/jdbc/mutation/JdbcValueBindings;"
								+ "Lorg/hibernate/engine/jdbc/mutation/TableInclusionChecker;)V",
						34359744512L).setTargetMethodName("addToBatchImpl"),
				new InterceptionDefinition("org.hibernate.engine.jdbc.batch.internal.BatchImpl", PERFORM_EXECUTION_METHOD,
						"()V", 34359738368L).setTargetMethodName("batchImplExecution"),
				new InterceptionDefinition("java/sql/Statement", "executeBatch", "()[I",
						34359746880L).setTargetMethodName("execBatch"),
				new InterceptionDefinition("java/sql/Statement", "executeLargeBatch", "()[J",
						34359746880L).setTargetMethodName("execBatch"),
				new InterceptionDefinition("org.hibernate.action.internal.CollectionUpdateAction", "execute", "()V",
						34359738368L).setTargetMethodName("executeCheck")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org.hibernate.action.internal.CollectionRemoveAction", "execute", "()V",
						34359738368L).setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org.hibernate.action.internal.CollectionRecreateAction", "execute", "()V",
						34359738368L).setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org.hibernate.action.internal.EntityUpdateAction", "execute", "()V",
						34359738368L).setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org.hibernate.action.internal.EntityIdentityInsertAction", "execute", "()V",
						34359738368L).setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org.hibernate.action.internal.EntityDeleteAction", "execute", "()V",
						34359738368L).setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org.hibernate.action.internal.EntityInsertAction", "execute", "()V",
						34359738368L).setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getBatch",
						"(Lorg/hibernate/engine/jdbc/batch/spi/BatchKey;)Lorg/hibernate/engine/jdbc/batch/spi/Batch;",
						6144L).setTargetMethodName("jdbcUsage"),
				new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getBatch",
						"(Lorg/hibernate/engine/jdbc/batch/spi/BatchKey;Ljava/lang/Integer;Ljava/util/function/Supplier;)"
								+ "Lorg/hibernate/engine/jdbc/batch/spi/Batch;",
						6144L).setTargetMethodName("jdbcUsage"),
				new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getStatementPreparer",
						"()Lorg/hibernate/engine/jdbc/spi/StatementPreparer;", 6144L)
								.setTargetMethodName("jdbcUsage"),
				new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl",
						"getMutationStatementPreparer",
						"()Lorg/hibernate/engine/jdbc/spi/MutationStatementPreparer;", 6144L)
								.setTargetMethodName("jdbcUsage"),
				new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction",
						"(Lorg/hibernate/action/internal/CollectionRecreateAction;)V", 6144L)
								.setTargetMethodName("addAction").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction",
						"(Lorg/hibernate/action/internal/CollectionRemoveAction;)V", 6144L)
								.setTargetMethodName("addAction").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction",
						"(Lorg/hibernate/action/internal/CollectionUpdateAction;)V", 6144L)
								.setTargetMethodName("addAction").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction",
						"(Lorg/hibernate/action/internal/EntityDeleteAction;)V", 6144L)
								.setTargetMethodName("addAction").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction",
						"(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V", 6144L)
								.setTargetMethodName("addAction").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction",
						"(Lorg/hibernate/action/internal/EntityInsertAction;)V", 6144L)
								.setTargetMethodName("addAction").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction",
						"(Lorg/hibernate/action/internal/EntityUpdateAction;)V", 6144L)
								.setTargetMethodName("addAction").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org/hibernate/event/internal/DefaultFlushEntityEventListener",
						"onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V", 16384L)
								.setTargetMethodName("onFlushEntity").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org/hibernate/event/internal/AbstractFlushingEventListener",
						"flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V", 16384L)
								.setTargetMethodName("flushEverything"),
				new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener",
						"entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;",
						6144L).setTargetMethodName("entityIs").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener",
						"entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V", 6144L)
								.setTargetMethodName("entityIs").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener",
						"entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/lang/Object;",
						6144L).setTargetMethodName("entityIs").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS2, "addCollection",
						"(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;"
								+ "Ljava/io/Serializable;)V",
						6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS2, "addCollection",
						"(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/"
								+ "CollectionPersister;)V",
						6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS2, "addCollection",
						"(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;"
								+ "Ljava/lang/Object;)V",
						6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
						"(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;"
								+ "Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V",
						6144L).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load",
						"(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;"
								+ "Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
						34359738624L).setTargetMethodName("load").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(SESSION_IMPL_CLASS2, "initializeCollection",
						"(Lorg/hibernate/collection/spi/PersistentCollection;Z)V", 256L)
								.setTargetMethodName("initializeCollection").setEnterParameterIndices(new int[] { 0 })
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentSet", "add",
						"(Ljava/lang/Object;)Z", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentSet", "addAll",
						"(Ljava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentMap", "put",
						"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L)
								.setTargetMethodName("mapPut").setEnterParameterIndices(new int[] { 0, 1 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentMap", "putAll",
						"(Ljava/util/Map;)V", 6144L).setTargetMethodName("mapPutAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentList", "add",
						"(Ljava/lang/Object;)Z", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentList", "add",
						"(ILjava/lang/Object;)V", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentList", "addAll",
						"(Ljava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentList", "addAll",
						"(ILjava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentList", "set",
						"(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentBag", "add",
						"(Ljava/lang/Object;)Z", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentBag", "add",
						"(ILjava/lang/Object;)V", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentBag", "addAll",
						"(Ljava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentBag", "addAll",
						"(ILjava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentBag", "set",
						"(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentIdentifierBag", "add",
						"(Ljava/lang/Object;)Z", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentIdentifierBag", "add",
						"(ILjava/lang/Object;)V", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentIdentifierBag", "addAll",
						"(Ljava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentIdentifierBag", "addAll",
						"(ILjava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_IMPL_PREFIX + "PersistentIdentifierBag", "set",
						"(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentSet", "add",
						"(Ljava/lang/Object;)Z", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentSet", "addAll",
						"(Ljava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentMap", "put",
						"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L)
								.setTargetMethodName("mapPut").setEnterParameterIndices(new int[] { 0, 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentMap", "putAll",
						"(Ljava/util/Map;)V", 6144L).setTargetMethodName("mapPutAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentList", "add",
						"(Ljava/lang/Object;)Z", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentList", "add",
						"(ILjava/lang/Object;)V", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentList", "addAll",
						"(Ljava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentList", "addAll",
						"(ILjava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentList", "set",
						"(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentBag", "add",
						"(Ljava/lang/Object;)Z", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentBag", "add",
						"(ILjava/lang/Object;)V", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentBag", "addAll",
						"(Ljava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentBag", "addAll",
						"(ILjava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentBag", "set",
						"(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentIdentifierBag", "add",
						"(Ljava/lang/Object;)Z", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentIdentifierBag", "add",
						"(ILjava/lang/Object;)V", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentIdentifierBag", "addAll",
						"(Ljava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentIdentifierBag", "addAll",
						"(ILjava/util/Collection;)Z", 6144L).setTargetMethodName("collectionAddAll")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(COLLECTION_SPI_PREFIX + "PersistentIdentifierBag", "set",
						"(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName("collectionAdd")
								.setEnterParameterIndices(new int[] { 1 }),
				new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load",
						"(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SessionImplementor;"
								+ "Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
						34359738624L).setTargetMethodName("loadPlan").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
						"(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V",
						6144L).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load",
						"(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;"
								+ "Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
						34359738624L).setTargetMethodName("loadPlan").setEnterHooks(loadPlanLoader)
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
						"(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;"
								+ "Lorg/hibernate/event/spi/PreLoadEvent;)V",
						6144L).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load",
						"(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;"
								+ "Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
						34359738624L).setTargetMethodName("load").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
						"(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;"
								+ "Lorg/hibernate/event/spi/PreLoadEvent;Ljava/lang/Iterable;)V",
						6144L).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
				loadPlanLoader,
				new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load",
						"(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;"
								+ "Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;",
						34359738624L).setTargetMethodName("load").setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org.hibernate.loader.ast.spi.SingleEntityLoader", "load",
						"(Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/"
								+ "SharedSessionContractImplementor;)Ljava/lang/Object;",
						34359738640L).setTargetMethodName("loadSingle")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org.hibernate.loader.ast.spi.SingleIdEntityLoader", "load",
						"(Ljava/lang/Object;Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/"
								+ "spi/SharedSessionContractImplementor;)Ljava/lang/Object;",
						34359738640L).setTargetMethodName("loadSingle")
								.setScope(InstrumentedLibrary.HIBERNATE_4),
				new InterceptionDefinition("org/hibernate/sql/results/graph/entity/AbstractEntityInitializer",
						"initializeEntity",
						"(Ljava/lang/Object;Lorg/hibernate/sql/results/jdbc/spi/RowProcessingState;"
								+ "Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/engine/spi/"
								+ "PersistenceContext;)V",
						6144L).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition("org/hibernate/sql/results/graph/entity/AbstractEntityInitializer",
						"initializeEntity",
						"(Ljava/lang/Object;Lorg/hibernate/sql/results/jdbc/spi/RowProcessingState;)V", 6144L)
								.setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition("org/hibernate/sql/results/graph/entity/internal/EntityInitializerImpl",
						"initializeEntityInstance",
						"(Lorg/hibernate/sql/results/graph/entity/internal/EntityInitializerImpl$EntityInitializerData;)V",
						34359744512L).setTargetMethodName("initializeEntityInstance")
								.setEnterParameterIndices(new int[] { 0 }).setScope(InstrumentedLibrary.HIBERNATE_4) };
	}

	/**
	 * No active-context check here; a null entity from the accessor means nothing is tracked, and
	 * any other value goes to the inherited trackResult.
	 */
	public void resolveAndTrack(QueryAccessor accessor, Object target, Object value) throws Throwable {
		Object entity = accessor.resolveEntity(target, value);
		if (entity != null) {
			trackResult(entity);
		}
	}

	/**
	 * Moves the bindable pending result onto the object a query returned and gives back whatever
	 * the accessor returns in its place.
	 */
	public Object attachPendingQuery(QueryAccessor accessor, Object result) throws Throwable {
		if (contextImpl.isActive() && result != null) {
			InterceptionState.QueryState queryState = sessionState().query;
			// Both conditions are needed: only trackWithContext sets bindPending, and the slot may
			// already be empty.
			if (queryState.bindPending && queryState.pendingResult != null) {
				// For example, with bindPending true and entry P pending, a query returning R
				// leads to attachMetrics(R, P); if that yields R2, the instrumented method returns
				// R2.
				result = accessor.attachMetrics(result, queryState.pendingResult);
				// Emptying the slot stops P from being attached twice and lets the next query
				// record its own entry; bindPending is left as it is until clearPendingQuery.
				queryState.pendingResult = null;
			}
		}
		// A null result or an inactive context returns the argument unchanged and leaves the
		// pending entry in place.
		return result;
	}

	/**
	 * Takes back an entry that attachPendingQuery stored on a query object, but only while the
	 * session has no pending entry of its own.
	 */
	public void restorePendingQuery(QueryAccessor accessor, Object target) {
		if (!contextImpl.isActive()) {
			return;
		}
		InterceptionState.QueryState queryState = sessionState().query;
		if (queryState.pendingResult == null) {
			Object holder = accessor.payloadSource(target);
			// Anything that is not a FrameDataWrapper, null included, is ignored. The payload is cast
			// to PendingResult without a check, so only a PendingResult or null may be stored as
			// that payload, or this throws ClassCastException.
			if (holder instanceof FrameDataWrapper) {
				// a pending result stored earlier on the query object is picked up again
				InterceptionState.PendingResult pending = (InterceptionState.PendingResult) ((FrameDataWrapper) holder)
						.__ejt_getPayload();
				// A wrapper with no payload leaves the state as it was.
				if (pending != null) {
					// The entry is bound to the context and resumed before it goes back into the
					// slot.
					contextImpl.bind(pending);
					pending.resume();
					queryState.pendingResult = pending;
					// The restored mark is what lets finishRestoredQuery or abortRestoredQuery act
					// on this entry.
					queryState.restored = true;
				}
			}
		}
	}

	/**
	 * Completes a restored entry once: the mark is cleared before the tracker call, so a second
	 * call finds it false and does nothing.
	 */
	public void finishRestoredQuery() {
		InterceptionState.SessionState state = sessionState();
		InterceptionState.QueryState queryState = state.query;
		if (queryState.restored) {
			queryState.restored = false;
			// Passes the session trace along with the query state, which abortRestoredQuery does
			// not.
			tracker.finishRestored(state.trace, queryState);
		}
	}

	/**
	 * Same one-time rule as finishRestoredQuery, but hands only the query state to the tracker.
	 */
	public void abortRestoredQuery() {
		InterceptionState.QueryState queryState = sessionState().query;
		if (queryState.restored) {
			queryState.restored = false;
			tracker.abortRestored(queryState);
		}
	}

	/**
	 * Starts the session query for an autoflush; markFlushed may set the flag during the call and
	 * endAutoFlush reads it at the end.
	 */
	public void beginAutoFlush(EntityDescriber describer, Object target) {
		if (!contextImpl.isActive()) {
			return;
		}
		InterceptionState.SessionState state = sessionState();
		// Cleared before the query begins so that a flush left over from an earlier autoflush is
		// not mistaken for one in this call.
		state.flushed = false;
		// Inherited helper; the describer and target are passed as received.
		beginSessionQuery(describer, target, state);
	}

	/**
	 * For example, beginAutoFlush sets flushed false, markFlushed sets it true during the flush,
	 * and this method then calls endQueryAfterFlush; without markFlushed the plain endQuery runs.
	 */
	public void endAutoFlush() {
		InterceptionState.SessionState state = sessionState();
		if (state.flushed) {
			tracker.endQueryAfterFlush(state);
		} else {
			tracker.endQuery();
		}
	}

	/**
	 * Ends the query without consulting the flushed flag, so the flush-specific ending is skipped
	 * on this path.
	 */
	public void abortAutoFlush() {
		tracker.endQuery();
	}

	/**
	 * Only marks the session; endAutoFlush decides what to do with it.
	 */
	public void markFlushed() {
		if (!contextImpl.isActive()) {
			return;
		}
		sessionState().flushed = true;
	}

	/**
	 * Chooses the query kind from the runtime class and records the query with batchOperation
	 * true.
	 */
	public void beginQuery(EntityDescriber describer, Object target) {
		if (!contextImpl.isActive()) {
			return;
		}
		// native queries are recorded as kind 1, all others as kind 0
		int queryKind = 0;
		// For example, org.hibernate.query.sql.internal.NativeQueryImpl ends with NativeQueryImpl
		// and gets kind 1, while QuerySqmImpl gets 0; a null target also gets 0 and is still
		// passed on to the accessor.
		if (target != null && target.getClass().getName().endsWith("NativeQueryImpl")) {
			queryKind = 1;
		}
		// The describer must also implement QueryAccessor, or this cast throws ClassCastException.
		beginDescribedAction(queryKind, (QueryAccessor) describer, target);
	}

	/**
	 * Same enter and exit pairing as beginEntityBatch and endEntityBatch.
	 */
	public void beginQueryCall() {
		tracker.enter();
	}

	public void endQueryCall() {
		tracker.exit();
	}

	/**
	 * Records raw SQL text as kind 4; a null target is ignored before the accessor is called.
	 */
	public void trackSqlText(QueryAccessor accessor, Object target) {
		if (!contextImpl.isActive() || target == null) {
			return;
		}
		InterceptionState.QueryState queryState = sessionState().query;
		if (queryState.pendingResult == null) {
			String sql = accessor.sqlString(target);
			// A null or empty string records nothing and leaves the slot empty for a later hook.
			if (sql != null && !sql.isEmpty()) {
				queryState.pendingResult = new InterceptionState.PendingResult(contextImpl, sql, 4, null);
			}
		}
	}

	/**
	 * Same enter and exit pairing as beginEntityBatch and endEntityBatch.
	 */
	public void beginSqlTextCall() {
		tracker.enter();
	}

	public void endSqlTextCall() {
		tracker.exit();
	}
}
