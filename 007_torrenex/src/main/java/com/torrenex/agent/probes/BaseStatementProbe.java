package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probes.persistence.PersistenceContext;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.util.BytecodeHook;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.SortedMap;

/**
 * The JDBC statement probe: it intercepts the executions and closing of statements and the preparing of
 * statements, and leaves to its subclass what is recorded for them. Only the outermost execution on a
 * thread is recorded.
 */
public abstract class BaseStatementProbe extends AbstractInterceptor {

	private static final String STATEMENT = "java/sql/Statement";
	private static final String PREPARED_STATEMENT = "java/sql/PreparedStatement";
	private static final String CONNECTION = "java/sql/Connection";

	protected final PersistenceContext persistenceContext;

	private final ThreadLocal<StatementState> states = new ThreadLocal<StatementState>() {
		@Override
		protected StatementState initialValue() {
			return new StatementState(BaseStatementProbe.this);
		}
	};

	protected BaseStatementProbe(PersistenceContext persistenceContext) {
		this.persistenceContext = persistenceContext;
	}

	protected BaseStatementProbe() {
		this(null);
	}

	@Override
	public MetricBuilder getConfig() {
		ChartDescriptor chart = (ChartDescriptor)MetricBuilder.create("JDBC").setExpanded(true).setVisible(true)
				.setHidden(true).setNormalized(true);
		chart.setSeriesNames(new String[] {"Statement", "Prepared statement", "Batch"});
		chart.addHistogram("Executed Statements", new int[] {0, 1, 2}, "es", true);
		chart.addTimer("Average Statement Execution Time", new int[] {0, 1, 2}, "at", true);
		return chart;
	}

	@Override
	public InterceptionMethod[] openScope() {
		int flags = 14400;
		return new InterceptionMethod[] {
				new BytecodeHook(STATEMENT, "execute", "(Ljava/lang/String;)Z", flags).withMethod("execute").withArgs(0),
				new BytecodeHook(STATEMENT, "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;", flags).withMethod("execute").withArgs(0),
				new BytecodeHook(STATEMENT, "executeUpdate", "(Ljava/lang/String;)I", flags).withMethod("execute").withArgs(0),
				new BytecodeHook(STATEMENT, "executeBatch", "()[I", flags).withMethod("execBatch"),
				new BytecodeHook(PREPARED_STATEMENT, "execute", "()Z", flags).withMethod("execPrep"),
				new BytecodeHook(PREPARED_STATEMENT, "executeQuery", "()Ljava/sql/ResultSet;", flags).withMethod("execPrep"),
				new BytecodeHook(PREPARED_STATEMENT, "executeUpdate", "()I", flags).withMethod("execPrep"),
				new BytecodeHook(STATEMENT, "addBatch", "(Ljava/lang/String;)V", flags).withMethod("addBatch").withArgs(0),
				new BytecodeHook(PREPARED_STATEMENT, "addBatch", "()V", flags).withMethod("addBatchPrep"),
				new BytecodeHook(STATEMENT, "clearBatch", "()V", flags).withMethod("clearBatch"),
				new BytecodeHook(STATEMENT, "close", "()V", flags).withMethod("closeStatement"),
				new BytecodeHook(CONNECTION, "prepareStatement", "(Ljava/lang/String;)Ljava/sql/PreparedStatement;", flags)
						.withMethod("prepare").withArgs(0),
				new BytecodeHook(CONNECTION, "prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;", flags)
						.withMethod("prepare").withArgs(0)};
	}

	protected StatementState currentState() {
		return states.get();
	}

	/**
	 * The entry of an execution, by default the one that getOrCreateEntry gives for the text as recorded.
	 */
	protected StatementEntry startEntry(String text, StatementState state) {
		return getOrCreateEntry(normalize(text), state);
	}

	protected void resetState(StatementState state) {
	}

	protected SortedMap<Object, String> getParameterMap(StatementState state, Object statement, boolean create) {
		return null;
	}

	protected void recordExecution(int amount, StatementState state, StatementEntry entry, Statement resolved,
			Object original, QueryText qt) {
	}

	/**
	 * By default the finished statement is recorded with its connection.
	 */
	protected void recordResult(StatementState state, StatementEntry entry, Object result) {
		Object connection = null;
		try {
			if (state.statement instanceof Statement) {
				connection = ((Statement)state.statement).getConnection();
			}
		} catch (Throwable t) {
			// recorded without its connection
		}
		recordStatement(state, entry, connection);
	}

	protected void recordClose(StatementState state) {
	}

	protected void recordConnection(int arg, StatementState state, Connection connection) {
	}

	/**
	 * The state of the thread if executions are recorded now, else null.
	 */
	protected StatementState getActiveEntry() {
		return engine.isEnabled() ? currentState() : null;
	}

	protected StatementEntry getOrCreateEntry(String sql, StatementState state) {
		return new StatementEntry(engine, sql, 1);
	}

	/**
	 * Records a finished statement; context is the statement's connection, if known.
	 */
	protected void recordStatement(StatementState state, StatementEntry entry, Object context) {
	}

	/**
	 * Whether double-quoted text counts as a literal, which isKeepLiterals then replaces too.
	 */
	protected boolean isReplaceDoubleQuotes() {
		return false;
	}

	/**
	 * Whether statements are recorded with their literals; otherwise each literal becomes '?', so that
	 * statements differing in values only are recorded as one.
	 */
	protected boolean isKeepLiterals() {
		return true;
	}

	/**
	 * The text as recorded: for example "select * from t where id=42 and n='x'" becomes
	 * "select * from t where id=? and n=?" unless literals are kept.
	 */
	protected String normalize(String sql) {
		if (isKeepLiterals()) {
			return sql;
		}
		return sql.replaceAll("('([^']|'')*')" + (isReplaceDoubleQuotes() ? "|(\"[^\"]*\")" : "") + "|\\b\\d+(\\.\\d+)?\\b", "?");
	}

	public void onExecuteEnd(Object result, Class<?> clazz) {
		StatementState state = currentState();
		StatementEntry entry = state.exit(this);
		if (entry != null) {
			entry.complete(engine);
			Object original = state.statement;
			Statement resolved = null;
			try {
				resolved = original instanceof Statement ? (Statement)resolveStatement(state, original) : null;
			} catch (LinkageError e) {
				// On the boot class path the agent does not see the module java.sql.
			}
			recordExecution(entry.getSize(), state, entry, resolved, original, state.getQueryTexts().get(original));
			recordResult(state, entry, result);
			resetState(state);
		}
	}

	public void onExecuteError(Throwable t, Class<?> clazz) {
		StatementState state = currentState();
		if (state.exit(this) != null) {
			resetState(state);
		}
	}

	public void onClose(Class<?> clazz, Object statement) {
		StatementState state = currentState();
		state.statement = statement;
		recordClose(state);
		state.getParameterMaps().remove(statement);
		state.getQueryTexts().remove(statement);
	}

	public void enterExecute(Class<?> clazz, Object statement, String sql) {
		enter(statement, sql);
	}

	public void exitExecute(Class<?> clazz) {
		onExecuteEnd(null, clazz);
	}

	public void executeException(Throwable t, Class<?> clazz) {
		onExecuteError(t, clazz);
	}

	public void enterExecutePrepared(Class<?> clazz, Object statement) {
		QueryText qt = currentState().getQueryTexts().get(statement);
		enter(statement, qt == null ? null : qt.getText());
	}

	public void exitExecutePrepared(Class<?> clazz) {
		onExecuteEnd(null, clazz);
	}

	public void executePreparedException(Throwable t, Class<?> clazz) {
		onExecuteError(t, clazz);
	}

	public void enterExecuteBatch(Class<?> clazz, Object statement) {
		QueryText qt = currentState().getQueryTexts().get(statement);
		enter(statement, qt == null ? "[Batch]" : "[Batch] " + qt.getText());
	}

	public void exitExecuteBatch(Class<?> clazz) {
		onExecuteEnd(null, clazz);
	}

	public void executeBatchException(Throwable t, Class<?> clazz) {
		onExecuteError(t, clazz);
	}

	/**
	 * The connection and text of a statement being prepared, until exitPrepare gets the statement.
	 */
	public void enterPrepare(Class<?> clazz, Object connection, String sql) {
		StatementState state = currentState();
		state.preparingConnection = connection;
		state.preparingText = sql;
	}

	/**
	 * A statement created by the connection remembers its text.
	 */
	public void exitPrepare(Object statement, Class<?> clazz) {
		StatementState state = currentState();
		if (statement != null && engine.isEnabled()) {
			state.getQueryTexts().put(statement, new QueryText(state.preparingText));
			try {
				if (state.preparingConnection instanceof Connection) {
					recordConnection(0, state, (Connection)state.preparingConnection);
				}
			} catch (LinkageError e) {
				// On the boot class path the agent does not see the module java.sql.
			}
		}
		prepareException(null, clazz);
	}

	public void prepareException(Throwable t, Class<?> clazz) {
		StatementState state = currentState();
		state.preparingConnection = null;
		state.preparingText = null;
	}

	/**
	 * A batch is recorded with the text of its first statement.
	 */
	public void enterAddBatch(Class<?> clazz, Object statement, String sql) {
		Map<Object, QueryText> texts = currentState().getQueryTexts();
		if (statement != null && !texts.containsKey(statement)) {
			texts.put(statement, new QueryText(sql));
		}
	}

	public void enterAddBatchPrepared(Class<?> clazz, Object statement) {
	}

	public void enterClearBatch(Class<?> clazz, Object statement) {
		currentState().getQueryTexts().remove(statement);
	}

	private void enter(Object statement, String sql) {
		StatementState state = currentState();
		if (state.enter() && getActiveEntry() != null) {
			state.statement = statement;
			StatementEntry entry = startEntry(sql == null ? "<unknown statement>" : sql, state);
			ProbeControl.exitEvent(engine, entry);
		}
	}

	/**
	 * The statement as recorded; statements are taken as they are.
	 */
	protected Object resolveStatement(StatementState state, Object statement) {
		return statement;
	}

	/**
	 * The parameters in their order, such as "[1=a, 2=3]", after the text if there is one.
	 */
	protected String describeParameters(SortedMap<Object, String> parameters, String text) {
		StringBuilder sb = new StringBuilder();
		if (text != null) {
			sb.append(text).append(' ');
		}
		sb.append('[');
		if (parameters != null) {
			boolean first = true;
			for (Map.Entry<Object, String> parameter : parameters.entrySet()) {
				if (!first) {
					sb.append(", ");
				}
				sb.append(parameter.getKey()).append('=').append(parameter.getValue());
				first = false;
			}
		}
		return sb.append(']').toString();
	}
}
