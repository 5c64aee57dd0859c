/*
 * Times and names Cassandra statement executions, keeping one pending StatementEntry per thread in
 * a StatementState. For synchronous calls, recordStatement or recordExecution creates an entry
 * through the subclass's createEntry and hands it to ProbeRegistry.exitSite. endStatement or
 * endExecution then takes the pending entry, attaches contextImpl and passes it to beginEntry and
 * afterEntry. For asynchronous calls, recordStatementQueued begins a phase on the thread context,
 * and wrapCompletion records the taken entry when the returned stage succeeds. Subclasses supply
 * createEntry and beginEntry and may override afterEntry and configureMetaData.
 */
package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.concurrent.CompletionStage;

public abstract class StatementProbe extends AbstractProbe {
    /**
     * Statement types double as key indices: 0 is the first key, "Statement execution", and 1 is
     * the second, "Prepared statement execution". The kind helpers below return these same 0 or 1
     * values.
     */
    public static final int SIMPLE_STATEMENT_TYPE = 0;
    public static final int BOUND_STATEMENT_TYPE = 1;
    private static final int SIMPLE_INDEX = 0;
    private static final int BOUND_INDEX = 1;
    /**
     * Per-thread state from the platform helper: each thread gets its own StatementState bound to
     * this probe, so one thread's pending entry is not visible to another.
     */
    private ThreadLocal<StatementState> contexts;

    protected StatementProbe(boolean recordAll) {
        super(recordAll);
        contexts = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new StatementState(this));
    }

    /**
     * Each definition passes argument 0, the statement, to the enter handler. In the
     * com.datastax.driver.core API, Session, SessionManager and AbstractSession route synchronous
     * calls to execute_0 and asynchronous ones to execute_1. In the com.datastax.oss.driver API,
     * the sync and async request processors route to process and processAsync, each in its own
     * library scope.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        long methodAttributes = 24832L;
        return new InterceptionDefinition[]{
            new InterceptionDefinition("com.datastax.driver.core.Session", "execute", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;", methodAttributes)
                .setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_0").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),
            new InterceptionDefinition("com.datastax.driver.core.Session", "executeAsync", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;", methodAttributes)
                .setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_1").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),
            new InterceptionDefinition("com.datastax.driver.core.SessionManager", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", methodAttributes)
                .setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_0").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),
            new InterceptionDefinition("com.datastax.driver.core.SessionManager", "executeAsync", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;", methodAttributes)
                .setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_1").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),
            new InterceptionDefinition("com.datastax.driver.core.AbstractSession", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", methodAttributes)
                .setEnterParameterIndices(new int[]{0}).setTargetMethodName("execute_0").setScope(InstrumentedLibrary.CASSANDRA3_CONTEXT),
            new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestSyncProcessor", "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;", 8448L)
                .setEnterParameterIndices(new int[]{0}).setTargetMethodName("process").setScope(InstrumentedLibrary.CASSANDRA_CONTEXT),
            new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestAsyncProcessor", "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Ljava/util/concurrent/CompletionStage;", 268443648L)
                .setEnterParameterIndices(new int[]{0}).setTargetMethodName("processAsync").setScope(InstrumentedLibrary.CASSANDRA_CONTEXT),
        };
    }

    /**
     * Builds the entry for one execution. statementType is 0 or 1, and statementText is the
     * description from describeStatement or describeResult.
     */
    protected abstract StatementEntry createEntry(StatementState context, int statementType, String statementText);

    /**
     * Called only from the synchronous end paths, with the entry just taken from the thread's
     * state and after contextImpl has been attached to it.
     */
    protected abstract void beginEntry(StatementState context, StatementEntry entry);

    /**
     * Returns null while the probe context is inactive, so the record methods then create nothing.
     * The end and release paths call getContext directly, so they still reach an entry left
     * pending from an active period.
     */
    protected StatementState currentContext() {
        return contextImpl.isActive() ? getContext() : null;
    }

    public StatementState getContext() {
        return contexts.get();
    }

    @Override
    public ProbeDescriptor getMetaData() {
        ProbeDescriptor metaData = ProbeDescriptor.create("Cassandra").setHotspot(true).setCached(true).setLegacy(true).setControlObject(false);
        metaData.addKeys(new String[]{"Statement execution", "Prepared statement execution"});
        metaData.setSampled(true);
        metaData.setOptional(true);
        configureMetaData(metaData);
        return metaData;
    }

    protected void configureMetaData(ProbeDescriptor metaData) {
        metaData.addIntDescriptor("Executed Statements", MetricType.COUNT, 0, "es", true);
        metaData.addIntDescriptor("Average Statement Execution Time", MetricType.DURATION, 0, "at", true);
    }

    public void recordStatement(StatementAccessor accessor, Object statement) {
        StatementState context = currentContext();
        // Entries are only created when the thread's state reports that it is available.
        if (context != null && context.isAvailable()) {
            Class class_ = statement.getClass();
            int type = kindOfClass(class_);
            StatementEntry entry = createEntry(context, type, describeStatement(accessor, type, statement, class_));
            // The entry goes to ProbeRegistry.exitSite; the matching endStatement later takes the
            // pending entry from this thread's state.
            ProbeRegistry.exitSite(contextImpl, entry);
        }
    }

    /**
     * When takeEntry returns null, for example because nothing was recorded while the probe was
     * inactive, nothing is recorded here.
     */
    public void endStatement() {
        StatementState context = getContext();
        StatementEntry entry = context.takeEntry(this);
        if (entry != null) {
            entry.setAttachedValue(contextImpl);
            beginEntry(context, entry);
            afterEntry(context, entry);
        }
    }

    public void releaseContext() {
        StatementState context = getContext();
        // The value returned by takeEntry is ignored, and nothing is recorded for it.
        context.takeEntry(this);
    }

    /**
     * Asynchronous counterpart of recordStatement: instead of an exit site, the entry starts a
     * phase on the thread context. wrapCompletion records the entry it takes once the returned
     * stage completes.
     */
    public void recordStatementQueued(StatementAccessor accessor, Object statement) {
        StatementState context = currentContext();
        if (context != null && context.isAvailable()) {
            Class class_ = statement.getClass();
            int type = kindOfClass(class_);
            StatementEntry entry = createEntry(context, type, describeStatement(accessor, type, statement, class_));
            context.threadContext.beginPhase(entry, 8192);
        }
    }

    public void releaseContextAsync() {
        StatementState context = getContext();
        context.takeEntry(this);
    }

    /**
     * result must be a CompletionStage whenever an entry is pending, since it is cast without a
     * check. The returned future completes with the same value or exception as the original stage.
     */
    public Object wrapCompletion(Object result) {
        StatementState context = getContext();
        final StatementEntry entry = context.takeEntry(this);
        if (entry != null) {
            result = ((CompletionStage<?>) result).whenComplete((res, e) -> {
                // Only successful completions seen while recording are timed and recorded; failed
                // stages leave the entry unrecorded. afterEntry gets a null state because the
                // callback can run on a thread other than the one that owns the state.
                if (e == null && recording) {
                    ThreadContext.finishTiming(entry);
                    StatementProbe.this.afterEntry(null, entry);
                    contextImpl.recordNode(entry);
                }
            }).toCompletableFuture();
        }
        // Without a pending entry, the original stage is returned unchanged.
        return result;
    }

    public void endExecution() {
        StatementState context = getContext();
        StatementEntry entry = context.takeEntry(this);
        if (entry != null) {
            entry.setAttachedValue(contextImpl);
            beginEntry(context, entry);
            afterEntry(context, entry);
        }
    }

    /**
     * Works like recordStatement, but classifies with kindOf and names the entry through
     * describeResult and the ResultAccessor.
     */
    public void recordExecution(int code, ResultAccessor accessor, Object result) {
        StatementState context = currentContext();
        if (context != null && context.isAvailable()) {
            int type = kindOf(result);
            StatementEntry entry = createEntry(context, type, describeResult(accessor, type, result));
            ProbeRegistry.exitSite(contextImpl, entry);
            if (code == 1) {
                entry.removeSelfTime();
            }
        }
    }

    protected void afterEntry(StatementState context, StatementEntry statementContext) {
    }

    /**
     * Returns 1, the bound type, only on the BoundStatement branch and 0 otherwise; the value
     * selects the prepared-query path in describeResult.
     */
    private int kindOf(Object result) {
        String kind = result.getClass().getName();
        if (kind == "com.datastax.driver.core.BoundStatement") {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Type 1 names the entry by the prepared statement's query and falls back to "<unknown>" when
     * either accessor returns null. Type 0 appends the object itself, so its toString becomes the
     * name.
     */
    private String describeResult(ResultAccessor accessor, int type, Object result) {
        StringBuilder name = new StringBuilder();
        if (type == 1) {
            Object preparedStatement = accessor.getPreparedStatement(result);
            if (preparedStatement != null) {
                Object query = accessor.getPreparedQuery(preparedStatement);
                if (query != null) {
                    name.append(query);
                } else {
                    name.append("<unknown>");
                }
            } else {
                name.append("<unknown>");
            }
        } else if (type == 0) {
            name.append(result);
        }

        return name.toString();
    }

    /**
     * Counterpart of kindOf for the com.datastax.oss.driver API: 1 on the DefaultBoundStatement
     * branch, 0 for anything else.
     */
    private int kindOfClass(Class statementType) {
        if (statementType.getName() == "com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement") {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Type 1 gives the query of the bound statement's prepared statement, or "<unknown>" if either
     * accessor returns null. Type 0: the DefaultSimpleStatement branch returns the accessor's
     * query text and the DefaultBatchStatement branch returns "<batch execution>". Any other
     * class, or a null simple query, falls through to "<unknown>".
     */
    private String describeStatement(StatementAccessor accessor, int type, Object statement, Class statementType) {
        String name;
        if (type == 1) {
            name = "<unknown>";
            Object boundStatement = accessor.getBoundStatement(statement);
            if (boundStatement != null) {
                Object preparedStatement = accessor.getStatementQuery(boundStatement);
                if (preparedStatement != null) {
                    name = String.valueOf(preparedStatement);
                }
            }

            return name;
        } else if (type == 0) {
            name = statementType.getName();
            Object queryString;
            if (name == "com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement") {
                queryString = accessor.getSimpleStatement(statement);
                if (queryString != null) {
                    return String.valueOf(queryString);
                }
            } else if (name == "com.datastax.oss.driver.internal.core.cql.DefaultBatchStatement") {
                queryString = "<batch execution>";
                return (String) queryString;
            }
        }

        return "<unknown>";
    }

    /**
     * Call-tree node for one execution: the node name combines the type label with the text, while
     * statementText keeps the bare text for takeStatementText.
     */
    protected static class StatementEntry extends MetricsNode {
        private int kind;
        private String statementText;

        public StatementEntry(ProbeContext context, int statementType, String text, ProbeDescriptor metaData) {
            // With metadata, the settings label for the type is prepended with no separator; with
            // null metadata, the text alone is the name.
            super(context, metaData == null ? text : metaData.getSettings().getLabel(statementType) + text);
            this.kind = statementType;
            this.statementText = text;
        }

        int getKind() {
            return this.kind;
        }

        @Override
        public int getTypeCode() {
            return -36;
        }

        // hands out the statement text once, later calls return null
        public String takeStatementText() {
            String text;
            try {
                text = this.statementText;
            } finally {
                this.statementText = null;
            }

            return text;
        }

        /**
         * Updates kind and name for reuse but leaves statementText as it was, so text not taken
         * during an earlier use is still returned by takeStatementText.
         */
        public StatementEntry reuse(ProbeContext context, int statementType, String text, ProbeDescriptor metaData) {
            this.kind = statementType;
            this.setPayloadByName(context, metaData == null ? text : metaData.getSettings().getLabel(statementType) + text);
            return this;
        }
    }

    /**
     * The private constructor means only this class's thread-local factory creates instances, one
     * per thread.
     */
    protected static class StatementState extends StateHolder<StatementEntry> {
        private StatementState(AbstractProbe probe) {
            super(probe);
        }
    }

    /**
     * Reads driver objects that this probe only sees as Object; a null from either getter makes
     * describeResult fall back to "<unknown>".
     */
    public interface ResultAccessor {
        Object getPreparedStatement(Object statement);

        Object getPreparedQuery(Object preparedStatement);
    }

    /**
     * getBoundStatement and getStatementQuery feed the type 1 path of describeStatement, and
     * getSimpleStatement feeds its DefaultSimpleStatement branch.
     */
    public interface StatementAccessor {
        Object getBoundStatement(Object statement);

        Object getStatementQuery(Object boundStatement);

        Object getSimpleStatement(Object statement);
    }

}
