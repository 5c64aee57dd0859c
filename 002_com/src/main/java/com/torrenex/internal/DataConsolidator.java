/*
 * Deletes old rows from a table on a repeating schedule. Each schedule call builds a consolidator
 * for one table and time column and registers it on a shared single-thread scheduler, which runs
 * it with a fixed delay measured in hours. Each run goes through the inherited JDBC update on the
 * data target. It deletes every row whose time column is older than the current time minus the
 * retention period. A failing run is logged, and the schedule goes on.
 */
package com.torrenex.internal;

import com.torrenex.server.core.ServerContext;
import com.torrenex.agent.util.NamedThreadFactory;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;
import com.torrenex.server.JdbcTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DataConsolidator extends JdbcTask {

	public static abstract class RetentionPolicy2 {

		protected int retentionDays() {
			throw new UnsupportedOperationException();
		}

		protected long retentionMillis() {
			// Long literals make the product a long; e.g. 30 days gives 30 * 86,400,000 =
			// 2,592,000,000 ms, which is past the int range.
			return retentionDays() * 24L * 60L * 60L * 1000L;
		}
	}

	/**
	 * One thread serves every scheduled table, so runs of different tables never overlap and a
	 * slow delete delays the others.
	 */
	private static ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory("consolidation", false,
					Thread.NORM_PRIORITY));

	public static void schedule(final String tableName,
			final String timeColumn, RetentionPolicy2 retention) {
		// Uses a default period of three hours.
		schedule(tableName, timeColumn, 3, retention);
	}

	public static void schedule(final String tableName,
			final String timeColumn, final int periodHours,
			RetentionPolicy2 retention) {
		final DataConsolidator consolidator = new DataConsolidator(tableName,
				timeColumn, retention);
		// The first run comes one period after scheduling. Each later run starts one period after
		// the previous one finishes.
		scheduler.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				// Catching everything keeps the fixed-delay schedule alive, because the executor
				// stops rescheduling a task once it throws.
				try {
					consolidator.consolidate();
				} catch (Throwable e) {
					ServerContext.logger.error("error consolidating data", e);
				}
			}

		}, periodHours, periodHours, TimeUnit.HOURS);

	}

	private String tableName;

	private String timeColumn;

	private RetentionPolicy2 retention;

	private DataConsolidator(String tableName, String timeColumn,
			RetentionPolicy2 retention) {
		this.tableName = tableName;
		this.timeColumn = timeColumn;
		this.retention = retention;
	}

	@MethodTransaction(naming = @Part(text = "consolidation"))
	private void consolidate() {
		this.runUpdate(Target.DATA, new JdbcUpdate("error consolidating " + tableName) {

			@Override
			public void run(Connection connection) throws Exception {
				PreparedStatement statement = connection
						.prepareStatement("DELETE FROM " + tableName + " WHERE "
								+ timeColumn + " < ?");
				// The cut-off is in wall-clock milliseconds, so the time column must hold epoch
				// milliseconds; e.g. with 7-day retention, rows older than now minus 604,800,000
				// are removed.
				statement.setLong(1, System.currentTimeMillis()
						- retention.retentionMillis());
				statement.execute();
				statement.close();
			}

		});
	}

}
