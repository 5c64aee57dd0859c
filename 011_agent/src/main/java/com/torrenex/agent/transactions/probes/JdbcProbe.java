package com.torrenex.agent.transactions.probes;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.fileio.JdbcSupport;
import com.torrenex.agent.base.probes.builtin.SqlRecorder;
import com.torrenex.agent.base.hibernate.InterceptionState;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.AbstractRecorder;
import com.torrenex.agent.recorder.TransactionRecorder;
import com.torrenex.agent.transactions.CounterAggregator;
import com.torrenex.agent.transactions.ProbeRecorder;

import java.util.Map;

/**
 * Records JDBC events on a transaction.
 */
public class JdbcProbe extends SqlRecorder implements CounterAggregator {

	// ***************************************************************************
	// Static resources
	// ***************************************************************************

	/**
	 * Indicates that double quotes should be replaced in SQL strings.
	 * <p>
	 * Default is true.
	 */
	private static final boolean replaceDoubleQuotes = AgentConfig.getBoolean("jdbcReplaceDoubleQuotes", true);

	/**
	 * Indicates that string and numeric literals should be included in the recorded SQL string.
	 */
	private static final boolean keepLiterals = AgentConfig.getFlag("jdbcKeepLiterals");

	// ***************************************************************************
	// Metric Data
	// ***************************************************************************

	public final static String RECORDED_KEY = "er";

	/**
	 * These keys are also the descriptor ids registered in configureMetaData.
	 */
	public final static String UNRECORDED_KEY = "eu";

	private static final TransactionRecorder.CounterUpdater statementCounter = (counts, entry, forCurrent) -> {
		// accumulate reads these slots back: 0 counts recorded statements, 1 unrecorded ones, and
		// 2 sums their time.
		counts[forCurrent ? 0 : 1] += entry.getCountOfKind(4);
		counts[2] += entry.getTimeOfKind(MetricsNode.KIND_RUN);
	};

	// ***************************************************************************
	// Members
	// ***************************************************************************

	private ProbeRecorder probeRecorder;

	// ***************************************************************************
	// Methods
	// ***************************************************************************

	/**
	 * Creates a new instance.
	 */
	public JdbcProbe(InterceptionState mask) {
		super(mask);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRecorder(AbstractRecorder recorder) {
		super.setRecorder(recorder);
		this.probeRecorder = (ProbeRecorder) recorder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SqlContext selectRecord() {
		SqlContext ctx = currentContext();
		// Returning null skips the statement when this context's recorder is not recording for
		// this probe.
		return probeRecorder.isRecording((TransactionRecorder) ctx.recorder) ? ctx : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void recordSqlText(SqlContext ctx, SqlEntry sql, Object connection) {

		// determine URL
		TransactionRecorder recorder = (TransactionRecorder) ctx.recorder;
		String url = null;
		// Connection URLs are cached per connection in the recorder's string map, so each is
		// looked up once. A failed lookup is cached as "" and is not retried. A null connection
		// records a null URL.
		if (connection != null) {
			@SuppressWarnings("unchecked")
			Map<Object, String> cache = recorder.getStrings();
			url = cache.get(connection);
			if (url == null) {
				try {
					url = JdbcSupport.getUrl(connection);
				} catch (Throwable e) {
					url = "";
				}
				cache.put(connection, url);
			}
		}

		probeRecorder.recordSql(recorder, sql, url, statementCounter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isReplaceDoubleQuotes() {
		return replaceDoubleQuotes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isKeepLiterals() {
		return keepLiterals;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SqlEntry createStatementContext(String sql, String url, SqlContext ctx) {
		if (ctx.entry == null) {
			// One entry per context is created on first use and reused after that.
			return ctx.entry = new SqlEntry(contextImpl, sql, 1);
		}
		return ctx.entry.reuse(contextImpl, sql, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accumulate(long[] source, long[] target) {
		aggregateCounts(source, target, 0, 1, 2);
	}

	/**
	 * Copies the recorded and unrecorded counts and computes the average time.
	 * 
	 * @param source the internal context counts
	 * @param target the target period counter array
	 * @param aggEC source index of the recorded count
	 * @param aggTC source index of the unrecorded count
	 * @param aggTM source index of the accumulated time
	 */
	public static void aggregateCounts(long[] source, long[] target, int aggEC, int aggTC, int aggTM) {
		// The results go to target slots 0, 1 and 2: recorded count, unrecorded count and average
		// time.
		aggregateCountsFull(source, target, aggEC, aggTC, aggTM, 0, 1, 2);
	}

	/**
	 * Copies the recorded and unrecorded counts and computes the average time.
	 * 
	 * @param source the internal context counts
	 * @param target the target period counter array
	 * @param aggEC source index of the recorded count
	 * @param aggTC source index of the unrecorded count
	 * @param aggTM source index of the accumulated time
	 * @param tOtM target index of the recorded count
	 * @param tOtC target index of the unrecorded count
	 * @param tOCl target index of the average time
	 */
	public static void aggregateCountsFull(long[] source, long[] target, int aggEC, int aggTC, int aggTM,
			int tOtM, int tOtC, int tOCl) {

		// Both counts are copied as they are, but only positive ones enter the divisor. For
		// example, 3 recorded and 1 unrecorded statements with time 800 give an average of 200.
		// Integer division truncates.
		long ec = source[aggEC];
		long tc = source[aggTC];
		long tm = source[aggTM];
		target[tOtM] = ec;
		target[tOtC] = tc;
		long eet = 0L;

		if (ec > 0) {
			eet += ec;
		}
		if (tc > 0) {
			eet += tc;
		}

		if (eet > 0) {
			target[tOCl] = tm / eet;
		} else {
			// With no counted statements there is no average. Long.MIN_VALUE marks that case and
			// avoids dividing by zero.
			target[tOCl] = Long.MIN_VALUE;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureMetaData(ProbeDescriptor descriptor) {
		descriptor.addDetailedDescriptor("Executed Statements", true, false, "es", true);
		// The counter descriptors are listed in the same order as the target slots filled by
		// accumulate.
		descriptor.addIntDescriptor("Recorded Statements", MetricType.COUNT, 0, RECORDED_KEY, true);
		descriptor.addIntDescriptor("Unrecorded Statements", MetricType.COUNT, 0, UNRECORDED_KEY, true);
		descriptor.addPlainDescriptor("Average Statement Execution Time");
		descriptor.addIntDescriptor("Average Statement Execution Time", MetricType.DURATION, 0, "at", true);
	}
}
