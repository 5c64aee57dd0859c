package com.torrenex.server;

import com.google.inject.Inject;
import com.shared.inject.lifecycle.PostConstructable;
import com.torrenex.database.DatabaseManager;

import java.sql.Connection;

import org.slf4j.Logger;

/**
 * Base of the classes that work on the database through DatabaseManager's pools. runUpdate and runQuery
 * use the config database unless another is named and log a failure, runOn uses the one that is named. A
 * task that is made with new, not by the injector, uses the started DatabaseManager.
 */
public abstract class JdbcTask implements PostConstructable {

	public static final Logger LOGGER = ServerMain.LOGGER;

	protected final Logger log = LOGGER;

	public enum Target {
		DATA, CONFIG
	}

	@Inject
	private DatabaseManager databaseManager;

	/**
	 * Called once the database has started; nothing to do by default.
	 */
	@Override
	public void postConstruct() {
	}

	protected void runUpdate(JdbcUpdate update) {
		runUpdate(Target.CONFIG, update);
	}

	protected void runUpdate(Target target, JdbcUpdate update) {
		try {
			runOn(target, update);
		} catch (Exception e) {
			log.error(update.message, e);
		}
	}

	/**
	 * Unlike runUpdate, hands a failure on to the caller.
	 */
	protected void runOn(Target target, JdbcUpdate update) throws Exception {
		try (Connection connection = databaseManager().getConnection(target == Target.CONFIG)) {
			update.run(connection);
		}
	}

	protected <T> T runQuery(JdbcQuery<T> query) {
		return runQuery(Target.CONFIG, query);
	}

	@SuppressWarnings("unchecked")
	protected <T> T runQuery(Target target, JdbcQuery<T> query) {
		try (Connection connection = databaseManager().getConnection(target == Target.CONFIG)) {
			return (T)query.run(connection);
		} catch (Exception e) {
			log.error(query.message, e);
			return query.defaultValue;
		}
	}

	private DatabaseManager databaseManager() {
		return databaseManager != null ? databaseManager : DatabaseManager.getInstance();
	}

	public abstract static class JdbcUpdate {
		private final String message;

		public JdbcUpdate() {
			this("database update failed");
		}

		public JdbcUpdate(String message) {
			this.message = message;
		}

		public abstract void run(Connection connection) throws Exception;
	}

	/**
	 * Its result is of type T; a failing query gives the default value.
	 */
	public abstract static class JdbcQuery<T> {
		private final String message;
		private final T defaultValue;

		public JdbcQuery() {
			this("database query failed");
		}

		public JdbcQuery(String message) {
			this(message, null);
		}

		public JdbcQuery(String message, T defaultValue) {
			this.message = message;
			this.defaultValue = defaultValue;
		}

		public abstract Object run(Connection connection) throws Exception;
	}
}
