/*
 * Abstract interceptor that times statement execution in the Cassandra driver. openScope hooks
 * synchronous and asynchronous execute on Session and SessionManager. onInvocation classifies the
 * statement as bound or plain, describes it, has the subclass create an entry, and passes it to
 * ProbeControl.exitEvent. onCompletion takes the entry back from the thread's state, completes it,
 * lets the subclass record it, and then calls onEntryFinished. Each thread has its own state
 * object, which also caches the reflective methods used to read a bound statement's query text.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe2.Unit;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.probe2.InterceptionMethod;

import java.lang.reflect.Method;

public abstract class CassandraBaseProbe extends AbstractInterceptor {
    /**
     * The index passed to onInvocation; describeStatement adds the async prefix only for 1.
     */
    public static final int SYNC = 0;
    public static final int ASYNC = 1;
    /**
     * Match the values detectBoundStatement returns: 0 for a plain statement, 1 for a bound one.
     */
    private static final int DIRECT_KIND = 0;
    private static final int BOUND_KIND = 1;
    /**
     * One accessor per thread, created on first get, so call nesting and cached methods are never
     * shared between threads.
     */
    private ThreadLocal<CassandraStateAccessor> threadState = new ThreadLocal<CassandraStateAccessor>() {
        protected CassandraStateAccessor createState() {
            return new CassandraStateAccessor(CassandraBaseProbe.this);
        }

        @Override
        protected CassandraStateAccessor initialValue() {
            return createState();
        }
    };

    /**
     * Each lookup passes the previous Method to resolveMethod and stores the result back, starting
     * from the UNRESOLVED_METHOD sentinel.
     */
    public static class CassandraStateAccessor extends CallState<CassandraStatementEntry> {
        Method preparedStatementMethod;
        Method queryStringMethod;

        private CassandraStateAccessor(AbstractInterceptor interceptor) {
            super(interceptor);
            this.preparedStatementMethod = CallState.UNRESOLVED_METHOD;
            this.queryStringMethod = CallState.UNRESOLVED_METHOD;
        }

        public Object getPreparedStatement(Object s) {
            this.preparedStatementMethod = resolveMethod(this.preparedStatementMethod, s.getClass(), "preparedStatement");
            return invoke(this.preparedStatementMethod, s);
        }

        public Object getQueryString(Object ps) {
            this.queryStringMethod = resolveMethod(this.queryStringMethod, ps.getClass(), "getQueryString");
            return invoke(this.queryStringMethod, ps);
        }
    }

    /**
     * The display name is the query, prefixed by config.prefixFor(index) when a config is given.
     */
    public static class CassandraStatementEntry extends BaseEntry {
        private int index;
        private String query;

        public CassandraStatementEntry(CalleeProbe probe, int index, String query, ChartDescriptor config) {
            super(probe, config == null ? query : config.prefixFor(index) + query);
            this.index = index;
            this.query = query;
        }

        int getIndex() {
            return this.index;
        }

        @Override
        public int getProbeId() {
            // The same id the registry gives builtin.CassandraProbe.
            return -36;
        }

        /**
         * Hands the query out once and clears it, so a second call returns null and the entry no
         * longer holds the string.
         */
        public String takeQuery() {
            try {
                return this.query;
            } finally {
                this.query = null;
            }
        }

        /**
         * Reuses this object for a new call, redoing the base setup with the same naming rule as
         * the constructor.
         */
        public CassandraStatementEntry reinitialize(CalleeProbe probe, int index, String query, ChartDescriptor config) {
            this.index = index;
            this.query = query;
            setup(probe, config == null ? query : config.prefixFor(index) + query);
            return this;
        }
    }

    protected abstract void recordEntry(CassandraStateAccessor cassandraStateAccessor,
            CassandraStatementEntry cassandraStatementEntry);

    protected abstract CassandraStatementEntry createEntry(CassandraStateAccessor cassandraStateAccessor, int i, String str);

    /**
     * Null when the engine is disabled, which makes onInvocation skip the call.
     */
    protected CassandraStateAccessor currentStateIfEnabled() {
        if (this.engine.isEnabled()) {
            return currentState();
        }
        return null;
    }

    /**
     * Used by onCompletion without the enabled check, so the exit always reaches the thread's
     * state.
     */
    public CassandraStateAccessor currentState() {
        return this.threadState.get();
    }

    @Override
    public MetricBuilder getConfig() {
        // The two series line up with the index given to createEntry: 0 for plain statements and 1
        // for prepared (bound) ones.
        ChartDescriptor config = (ChartDescriptor) MetricBuilder.create("Cassandra").setExpanded(true).setVisible(true)
                .setHidden(true).setNormalized(false);
        config.setSeriesNames(new String[] { "Statement execution", "Prepared statement execution" });
        config.addCounter("Executed Statements", Unit.COUNT, 1.0f, "es", true);
        config.addCounter("Average Statement Execution Time", Unit.MILLIS, 1.0f, "at", true);
        return config;
    }

    @Override
    public InterceptionMethod[] openScope() {
        // Synchronous methods route to execute_0 and asynchronous ones to execute_1, each passing
        // argument 0, the statement.
        BytecodeHook openHook = new BytecodeHook("com.datastax.driver.core.Session", "execute",
                "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;", 24832)
                .withArgs(new int[] { 0 }).withMethod("execute_0");
        BytecodeHook openHook2 = new BytecodeHook("com.datastax.driver.core.Session", "executeAsync",
                "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;", 24832)
                .withArgs(new int[] { 0 }).withMethod("execute_1");
        BytecodeHook openHook3 = new BytecodeHook("com.datastax.driver.core.SessionManager", "execute",
                "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", 24832)
                .withArgs(new int[] { 0 }).withMethod("execute_0");
        BytecodeHook openHook4 = new BytecodeHook("com.datastax.driver.core.SessionManager", "executeAsync",
                "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;", 24832)
                .withArgs(new int[] { 0 }).withMethod("execute_1");
        return new InterceptionMethod[] { openHook, openHook2, openHook3, openHook4 };
    }

    /**
     * The hook index only picks the async prefix, while createEntry gets the bound-or-plain
     * result. E.g. executeAsync with a BoundStatement gives index 1 and resultScope 1, so the text
     * is "[Async] " plus the prepared query.
     */
    public void onInvocation(int index, Class javaClass, Object object, Object query) {
        CassandraStateAccessor accessor = currentStateIfEnabled();
        if (accessor != null && accessor.enter()) {
            int resultScope = detectBoundStatement(query);
            CassandraStatementEntry entry = createEntry(accessor, resultScope,
                    describeStatement(accessor, index, resultScope, query));
            ProbeControl.exitEvent(this.engine, entry);
        }
    }

    public void onCompletion(int index, Class javaClass) {
        CassandraStateAccessor accessor = currentState();
        // A null entry means no matching entry was stored, and nothing is completed or recorded.
        CassandraStatementEntry entry = accessor.exit(this);
        if (entry != null) {
            entry.complete(this.engine);
            recordEntry(accessor, entry);
            onEntryFinished(accessor, entry);
        }
    }

    /**
     * Empty hook for subclasses, called after the entry is recorded.
     */
    protected void onEntryFinished(CassandraStateAccessor callState, CassandraStatementEntry entry) {
    }

    /**
     * Exact class-name match, so a subclass of BoundStatement is treated as plain.
     */
    private int detectBoundStatement(Object statement) {
        return statement.getClass().getName().equals("com.datastax.driver.core.BoundStatement") ? 1 : 0;
    }

    private String describeStatement(CassandraStateAccessor accessor, int scope, int resultScope, Object statement) {
        StringBuilder sb = new StringBuilder();
        if (scope == 1) {
            sb.append("[Async] ");
        }
        // Bound statements are described by the query string of their prepared statement
        if (resultScope == 1) {
            Object preparedStatement = accessor.getPreparedStatement(statement);
            Object query = null;
            // A missing prepared statement or query string yields "<unknown>".
            if (preparedStatement != null) {
                query = accessor.getQueryString(preparedStatement);
            }
            if (query != null) {
                sb.append(query);
            } else {
                sb.append("<unknown>");
            }
        } else if (resultScope == 0) {
            // A plain statement is appended through its toString.
            sb.append(statement);
        }
        return sb.toString();
    }

    protected boolean requiresEntryFlag() {
        return false;
    }
}
