/*
 * Traces JDBC work by adding connection and PreparedStatement setter hooks to the statement hooks
 * of BaseStatementProbe. While recording is on, each setter callback stores a text form of the
 * bound value in a per-statement sorted map. recordExecution later uses that map to describe the
 * tracker when no explicit query text exists. recordResult dispatches the entry and adds its
 * duration and size to counters that onSampleBatch drains. A connection is either recorded at
 * once, or kept as a pending CallFrame in a weak map until the handler from createHandler hands it
 * out.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.Arguments;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.Recorder;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.probe3.SampleListener;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.probes.persistence.PersistenceContext;
import com.torrenex.agent.core.probe3.tracking.CallFrame;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.util.BytecodeHook;
import com.google.common.collect.MapMaker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcProbe extends BaseStatementProbe implements SampleListener {

	/**
	 * Two Integers or two Strings compare by natural order. An Integer against a String returns 1,
	 * so String keys come first. Example: keys 2, "name", 1 sort as "name", 1, 2. Equal indexes
	 * compare as 0, so setting the same index twice replaces the stored text.
	 */
	private final static Comparator<Object> keyComparator = new Comparator<Object>() {

		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof Integer && o2 instanceof Integer)
				return ((Integer) o1).compareTo((Integer) o2);
			if (o1 instanceof String && o2 instanceof String)
				return ((String) o1).compareTo((String) o2);
			if (o1 instanceof Integer && o2 instanceof String) // named parameters sort before numeric indexes
				return 1;
			return -1;
		}
	};

	/**
	 * The weak keys let a pending frame be dropped once its connection is unreachable. Guava's
	 * weakKeys compares keys by identity, not equals().
	 */
	private final Map<Object, CallFrame> connectionInfos = new MapMaker().weakKeys().makeMap();

	/**
	 * Set from JdbcConfig in configure(). It gates both parameter capture and parameter-based
	 * descriptions.
	 */
	private boolean recording;

	/**
	 * Both counters are reset by onSampleBatch. count sums entry sizes.
	 */
	private final AtomicLong count = new AtomicLong();
	private final AtomicLong totalDuration = new AtomicLong();

	public JdbcProbe(final PersistenceContext context) {
		super(context);
	}

	public JdbcProbe() {
		super();
	}

	@Override
	public InterceptionMethod[] openScope() {
		// The base hooks keep their order and are followed by this probe's hooks in one array.
		final InterceptionMethod[] statementMethods = super.openScope();
		final InterceptionMethod[] preparedStatementMethods = buildPreparedStatementHooks();
		final InterceptionMethod[] methods = new InterceptionMethod[statementMethods.length
				+ preparedStatementMethods.length];
		System.arraycopy(statementMethods, 0, methods, 0, statementMethods.length);
		System.arraycopy(preparedStatementMethods, 0, methods, statementMethods.length, preparedStatementMethods.length);
		return methods;
	}

	private InterceptionMethod[] buildPreparedStatementHooks() {
		final int statementFlags = 14400;
		final int[] statementArgs = { 0, 1 };
		final int connectFlags = 13376;
		// Several setters share a handler name: value setters map to setObject and the reader and
		// stream setters to setStream. Only the primitive setters keep their own names.
		return new InterceptionMethod[] {
				new BytecodeHook("java/sql/Connection", "close", "()V", statementFlags).withMethod("close"),
				new BytecodeHook("java/sql/Driver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;",
						connectFlags).withMethod("connect"),
				new BytecodeHook("javax/sql/DataSource", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;",
						connectFlags).withMethod("getConnection"),
				new BytecodeHook("javax/sql/DataSource", "getConnection", "()Ljava/sql/Connection;",
						connectFlags).withMethod("getConnection"),
				new BytecodeHook("java/sql/PreparedStatement", "setBoolean", "(IZ)V", statementFlags)
						.withMethod("setBoolean").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setByte", "(IB)V", statementFlags).withMethod("setByte")
						.withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setShort", "(IS)V", statementFlags).withMethod("setShort")
						.withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setInt", "(II)V", statementFlags).withMethod("setInt")
						.withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setLong", "(IJ)V", statementFlags).withMethod("setLong")
						.withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setFloat", "(IF)V", statementFlags).withMethod("setFloat")
						.withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setDouble", "(ID)V", statementFlags).withMethod("setDouble")
						.withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setBigDecimal", "(ILjava/math/BigDecimal;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setString", "(ILjava/lang/String;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setDate", "(ILjava/sql/Date;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setTime", "(ILjava/sql/Time;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setTimestamp", "(ILjava/sql/Timestamp;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setObject", "(ILjava/lang/Object;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setObject", "(ILjava/lang/Object;I)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setObject", "(ILjava/lang/Object;II)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setURL", "(ILjava/net/URL;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setRowId", "(ILjava/sql/RowId;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setNString", "(ILjava/lang/String;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setSQLXML", "(ILjava/sql/SQLXML;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V", statementFlags)
						.withMethod("setObject").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setAsciiStream", "(ILjava/io/InputStream;)V",
						statementFlags).withMethod("setStream").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setAsciiStream", "(ILjava/io/InputStream;I)V",
						statementFlags).withMethod("setStream").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setAsciiStream", "(ILjava/io/InputStream;J)V",
						statementFlags).withMethod("setStream").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setCharacterStream", "(ILjava/io/Reader;)V",
						statementFlags).withMethod("setStream").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setCharacterStream", "(ILjava/io/Reader;I)V",
						statementFlags).withMethod("setStream").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setCharacterStream", "(ILjava/io/Reader;J)V",
						statementFlags).withMethod("setStream").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setNCharacterStream", "(ILjava/io/Reader;)V",
						statementFlags).withMethod("setStream").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setNCharacterStream", "(ILjava/io/Reader;J)V",
						statementFlags).withMethod("setStream").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setUnicodeStream", "(ILjava/io/InputStream;I)V",
						statementFlags).withMethod("setStream").withArgs(statementArgs),
				new BytecodeHook("java/sql/PreparedStatement", "setNull", "(II)V", statementFlags).withMethod("setNull")
						.withArgs(new int[] { 0 }),
				new BytecodeHook("java/sql/PreparedStatement", "setNull", "(IILjava/lang/String;)V", statementFlags)
						.withMethod("setNull").withArgs(new int[] { 0 }), };
	}

	/**
	 * Keeps the connection without submitting it; its CallFrame is handed out later by the
	 * handle factory. The class argument is not used.
	 */
	public void trackConnection(final Object result, final Class<?> clazz) {
		startConnection(result, false);
	}

	/**
	 * Unlike trackConnection, this records the connection and submits it immediately.
	 */
	public void registerConnection(final Object result, final Class<?> clazz) {
		startConnection(result, true);
	}

	public void connectionClosed(final Class<?> clazz, final Object connection) {
		// Only Connection instances are considered. Arguments from startObject are accepted only
		// if they are non-empty.
		if (engine.isEnabled()) {
			if (connection instanceof Connection) {
				final Arguments args = engine.startObject(connection);
				if (args.count() != 0)
					engine.accept(args);
			}
		}
	}

	private boolean shouldRecord(final Object statement) {
		// All four checks must pass; a plain Statement is never recorded, even with recording on.
		return recording && engine.isEnabled() && engine.isReady() && statement instanceof PreparedStatement;
	}

	public void recordNull(final Class<?> clazz, final Object state, final int index) {
		if (shouldRecord(state))
			getParameterMap(currentState(), state, true).put(index, "null");
	}

	public void recordBoolean(final Class<?> clazz, final Object state, final int index, final boolean value) {
		if (shouldRecord(state))
			getParameterMap(currentState(), state, true).put(index, String.valueOf(value));
	}

	public void recordByte(final Class<?> clazz, final Object state, final int index, final byte value) {
		if (shouldRecord(state))
			getParameterMap(currentState(), state, true).put(index, String.valueOf(value));
	}

	public void recordShort(final Class<?> clazz, final Object state, final int index, final short value) {
		if (shouldRecord(state))
			getParameterMap(currentState(), state, true).put(index, String.valueOf(value));
	}

	public void recordInt(final Class<?> clazz, final Object state, final int index, final int value) {
		if (shouldRecord(state))
			getParameterMap(currentState(), state, true).put(index, String.valueOf(value));
	}

	public void recordLong(final Class<?> clazz, final Object state, final int index, final long value) {
		if (shouldRecord(state))
			getParameterMap(currentState(), state, true).put(index, String.valueOf(value));
	}

	public void recordFloat(final Class<?> clazz, final Object state, final int index, final float value) {
		if (shouldRecord(state))
			getParameterMap(currentState(), state, true).put(index, String.valueOf(value));
	}

	public void recordDouble(final Class<?> clazz, final Object state, final int index, final double value) {
		if (shouldRecord(state))
			getParameterMap(currentState(), state, true).put(index, String.valueOf(value));
	}

	public void recordObject(final Class<?> clazz, final Object state, final int index, final Object value) {
		if (shouldRecord(state)) {
			String s;
			// String.valueOf turns a null value into "null". A throwing toString() is caught so
			// that the application's setter call still goes through, and a placeholder is stored.
			try {
				s = String.valueOf(value);
			} catch (final Throwable e) {
				s = "<exception in toString>";
			}
			getParameterMap(currentState(), state, true).put(index, s);
		}
	}

	public void recordStream(final Class<?> clazz, final Object state, final int index, final Object stream) {
		// The stream is never read, so its position is untouched; only a placeholder is kept.
		if (shouldRecord(state))
			getParameterMap(currentState(), state, true).put(index, "<stream>");
	}

	private void startConnection(final Object result, final boolean register) {
		// A connection is handled only once: any result for which describe() already returns
		// something is skipped.
		if (engine.isEnabled() && engine.isReady()) {
			if (result instanceof Connection) {
				if (engine.describe(result) == null) {
					String sql;
					try {
						// If reading the URL fails, the connection is tracked under an empty
						// string.
						sql = ((Connection) result).getMetaData().getURL();
					} catch (final Throwable e) {
						sql = "";
					}
					if (register) {
						final Arguments args = engine.record(sql, result);
						engine.accept(args);
					} else {
						// The frame is kept unsubmitted until the handler's create() removes it
						// for this connection.
						final CallFrame connectionInfo = (CallFrame) engine.startRoot(sql);
						connectionInfos.put(result, connectionInfo);
					}
				}
			}
		}
	}

	@Override
	public void configure(final ConfigurableProbe config, final ProbeState probeContext, final boolean recorded) {
		super.configure(config, probeContext, recorded);
		// super.configure runs first. The cast throws if config is not a JdbcConfig.
		recording = ((JdbcConfig) config).isRecording();
	}

	@Override
	protected StatementEntry startEntry(final String text, final StatementState state) {
		// The entry is stored in the state so that later steps for this statement see it.
		// resetState clears it again.
		state.entry = new StatementEntry(engine, text, 1);
		return state.entry;
	}

	@Override
	protected void resetState(final StatementState state) {
		state.entry = null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected SortedMap<Object, String> getParameterMap(final StatementState state, final Object statement,
		final boolean create) {
		// A null statement yields null. With create false the result is null when no parameter was
		// set for that statement.
		if (statement == null)
			return null;
		SortedMap<Object, String> parameterMap = (SortedMap<Object, String>) state.getParameterMaps().get(statement);
		if (parameterMap == null && create) {
			parameterMap = new TreeMap<Object, String>(keyComparator);
			state.getParameterMaps().put(statement, parameterMap);
		}
		return parameterMap;
	}

	@Override
	protected void recordExecution(final int amount, final StatementState state, final StatementEntry entry,
			final Statement resolved, final Object original, final QueryText qt) {
		// The tracker is started even when recording is off; only the description depends on
		// recording.
		final Tracker tracker = (Tracker) engine.startCallAt(state.hook, entry, amount, original);
		if (recording && engine.isReady()) {
			// A QueryText whose text is null leaves the tracker without a description and does not
			// fall back to parameters.
			if (qt != null) {
				// entry-specific query text
				if (qt.getText() != null) {
					tracker.setDescription(engine, entry.getPrefix() + qt.getText());
				}
			} else {
				// text comes from mapped parameters
				tracker.setDescription(engine, entry.getPrefix()
						+ describeParameters(getParameterMap(state, resolved, false), null));
			}
		}
		// The entry size is attached whether or not a description was set.
		engine.attachTo(tracker, entry.getSize());
	}

	@Override
	protected void recordResult(final StatementState state, final StatementEntry entry, final Object result) {
		// The entry is dispatched before its duration and size go into the sample counters.
		engine.dispatch(state.hook, entry);
		totalDuration.addAndGet(entry.getTiming(BaseEntry.DURATION));
		count.addAndGet(entry.getSize());
	}

	@Override
	protected void recordClose(final StatementState state) {
		// Any failure while resolving the statement is swallowed so that the application's close
		// call is not affected.
		try {
			final Object statement = resolveStatement(state, state.statement);
			if (statement != null)
				engine.markExit(state.hook, statement);
		} catch (final Throwable e) {
			// ignore
		}
	}

	@Override
	protected void recordConnection(final int arg, final StatementState state, final Connection connection) {
		engine.markAt(state.hook, connection, arg);
	}

	@Override
	public void onSampleBatch(final Recorder engine, final long[] values) {
		final long thisCount = count.getAndSet(0);
		final long thisDuration = totalDuration.getAndSet(0);

		values[0] = thisCount;
		if (thisCount > 0)
			values[1] = thisDuration / thisCount;
		else
			values[1] = Long.MIN_VALUE;
	}

	@Override
	public HotspotRecorder.CreationInfoProvider createHandler() {
		// Example: a connection seen by trackConnection gets a pending frame. The first create()
		// for it removes, accepts and returns that frame, and every later call records
		// describe(handle).
		return new HotspotRecorder.CreationInfoProvider() {

			@Override
			public Arguments create(final Object handle) {
				// A pending CallFrame is submitted and returned only once. A later call for
				// the same handle, or any call while recording is off, builds new arguments from
				// describe(handle).
				if (engine.isEnabled() && engine.isReady()) {
					final CallFrame connectionInfo = connectionInfos.get(handle);
					if (connectionInfo != null) {
						// Removing the frame before accept() keeps a second lookup from submitting
						// it again.
						connectionInfos.remove(handle);
						engine.accept(connectionInfo);
						return connectionInfo;
					}
				}
				return engine.record(describe(handle), handle);
			}
		};
	}

}
