/*
 * Chooses the database from server configuration, restores pending H2 backups, brings the schemas
 * up to the version this code expects, and then opens the c3p0 connection pools that the rest of
 * the server borrows from. The static side holds the JDBC settings: initProperties must run before
 * getProperties, start or shutdownDatabase, or getProperties throws. start runs in a fixed order:
 * snapshot directory, backup restore, schema migration, pools, stats collector and, only for an
 * external database, the optimizer thread. The telemetry getters reach the pools through the
 * static instance, which start publishes as its last step, so they report 0 until then.
 */
package com.torrenex.database;

import com.welneria.framework.reflect.ClassFinder;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.torrenex.annotation.Telemetry;
import com.torrenex.services.tasks.database.DatabaseStatsCollector;
import com.torrenex.common.ServerConfig;
import com.torrenex.core.jdbc.DriverLoader;
import com.torrenex.database.migration.SchemaMigration;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.server.ServerMain;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.h2.tools.Restore;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Responsible for starting, migrating and shutting down the database.
 * 
 */
@Singleton
public class DatabaseManager {

    public static final Logger logger = ServerMain.LOGGER;

    /**
     * Keys of the properties map built by initProperties. The config URL names the database for
     * the config schema: the builtin setup keeps it in a separate H2 file, and the mysql setup
     * points it at the same URL as the main one.
     */
    public static final String JDBC_URL_KEY = "jdbc.url";
    public static final String JDBC_CONFIG_URL_KEY = "jdbc.config.url";
    public static final String JDBC_USER_KEY = "jdbc.user";
    public static final String JDBC_PASSWORD_KEY = "jdbc.password";
    public static final String JDBC_DRIVER_KEY = "jdbc.driver";

    private static final String EXTERNAL_DB_URL_PROPERTY = "externalDbUrl";

    /**
     * Highest schema version this code knows. Migrations run up to it, a freshly created
     * schema_version table is stamped with it, and a stored version above it stops startup.
     */
    private static final int MAX_SCHEMA_VERSION = 9;

    /**
     * Shared by every instance and set only by initProperties. builtinDatabase stays false until
     * then, so the builtin-only steps are skipped if initProperties never ran.
     */
    private static Properties properties;
    private static boolean builtinDatabase;

    /**
     * Rebuilds the properties on every call from the dbType setting. "builtin" gives two H2 files
     * with the sa user and an empty password. "mysql" takes URL, user, password and driver from
     * the external settings and uses the one URL for both keys. Any other value logs the allowed
     * types and returns false before a driver is loaded. An empty externalDbUrl is only logged and
     * is still stored, so the problem shows up later when a connection is opened.
     */
    public static synchronized boolean initProperties() {
        properties = new Properties();

        // Surrounding spaces are trimmed, so " mysql " still selects mysql, but the comparison is
        // case-sensitive.
        String dbType = ServerConfig.getString("dbType", "builtin").trim();
        builtinDatabase = dbType.equals("builtin");
        if (builtinDatabase) {
            properties.put(JDBC_URL_KEY, databaseUrl("torrenex"));
            properties.put(JDBC_CONFIG_URL_KEY, databaseUrl("config"));
            properties.put(JDBC_USER_KEY, "sa");
            properties.put(JDBC_PASSWORD_KEY, "");
            properties.put(JDBC_DRIVER_KEY, "org.h2.Driver");
        }
        else if (dbType.equals("mysql")) {
            String externalDbUrl = ServerConfig.getString(EXTERNAL_DB_URL_PROPERTY, "").trim();
            if (externalDbUrl.isEmpty()) {
                logger.error("Property " + EXTERNAL_DB_URL_PROPERTY + " must not be empty, typical value is \"jdbc:mysql://localhost/torrenex\"");
            }
            properties.put(JDBC_URL_KEY, externalDbUrl);
            properties.put(JDBC_CONFIG_URL_KEY, externalDbUrl);
            properties.put(JDBC_USER_KEY, ServerConfig.getString("externalDbUser", ""));
            properties.put(JDBC_PASSWORD_KEY, ServerConfig.getString("externalDbPassword", ""));
            properties.put(JDBC_DRIVER_KEY, ServerConfig.getString("externalDbDriver", "com.mysql.jdbc.Driver"));
        }
        else {
            logger.error("Property dbType must be one of " + String.join("|", ServerConfig.DB_TYPES));
            return false;
        }

        DriverLoader.load(properties.getProperty(JDBC_DRIVER_KEY));

        return true;
    }

    /**
     * Builds the H2 file URL for one database under the data directory. MV_STORE=FALSE is added
     * only when name.mv.db is absent, so an existing MVStore file keeps that format and otherwise
     * H2 opens the page-store format. For data directory /srv/data, no torrenex.mv.db and the
     * default compact time, the result is
     * jdbc:h2:file:/srv/data/torrenex;LOCK_TIMEOUT=30000;DB_CLOSE_ON_EXIT=FALSE;MV_STORE=FALSE;MAX_COMPACT_TIME=5000.
     * DB_CLOSE_ON_EXIT=FALSE turns off H2's own close at JVM exit, which is why shutdownDatabase
     * sends SHUTDOWN itself.
     */
    @NotNull
    private static String databaseUrl(final String name) {
        String h2Options = "";
        if (!new File(getDatabaseDirectory(), name + ".mv.db").isFile()) {
            h2Options = "MV_STORE=FALSE;";
        }
        return "jdbc:h2:file:" + getDatabaseDirectory() + "/" + name + ";LOCK_TIMEOUT=30000;DB_CLOSE_ON_EXIT=FALSE;" + h2Options + "MAX_COMPACT_TIME="
            + ServerConfig.getLong("dbMaxCompactTime", 5000);
    }

    public static synchronized Properties getProperties() {
        if (properties == null) throw new RuntimeException("Properties were not yet initialized");
        return properties;
    }

    /**
     * Returns the data directory as an absolute path with backslashes turned into slashes, so
     * C:\data becomes C:/data and fits into the H2 URL.
     */
    public static String getDatabaseDirectory() {
        return ServerConfig.getDataDirectory().getAbsolutePath().replace('\\', '/');
    }

    /**
     * Set by a successful start; a second start on the same instance then throws.
     */
    private boolean started;
    private File snapshotDirectory;
    /**
     * Published only at the end of a successful start. It is volatile so that the telemetry
     * getters on other threads see the finished instance together with its pools.
     */
    private static volatile DatabaseManager instance;

    /**
     * Pool for the main database. configConnectionPool is either a second pool for a separate
     * config URL or this same object.
     */
    private ComboPooledDataSource connectionPool;

    private ComboPooledDataSource configConnectionPool;

    /**
     * Set only for an external database and null with the builtin one, which the optimization
     * getters check.
     */
    private DatabaseOptimizer optimizer;

    /**
     * Guice supplies the directory bound under the name snapshotDirectory. The constructor only
     * stores it, and start creates the directory if needed.
     */
    @Inject
    private DatabaseManager(@Named("snapshotDirectory") File snapshotDirectory) {
        this.snapshotDirectory = snapshotDirectory;
    }

    /**
     * Reads the static properties, so it throws like getProperties before initProperties has run,
     * and it returns deflt for a missing key.
     */
    public String getProperty(String key, String deflt) {
        return getProperties().getProperty(key, deflt);
    }

    /**
     * Only the builtin H2 databases need an explicit SHUTDOWN, the main one and the config one.
     */
    public void shutdownDatabase() {
        if (!builtinDatabase) return;

        logger.info("Shutting down database");
        Properties properties = getProperties();
        // Opens a fresh DriverManager connection for each URL rather than using the pools, so
        // SHUTDOWN works even when start never created them. An error on one URL is logged, and
        // the loop still tries the other URL.
        for (String urlKey : new String[] {JDBC_URL_KEY, JDBC_CONFIG_URL_KEY}) {
            Connection connection = null;
            try {
                connection = DriverManager.getConnection(properties.getProperty(urlKey), properties.getProperty(JDBC_USER_KEY), properties.getProperty(JDBC_PASSWORD_KEY));
                Statement statement = connection.createStatement();
                statement.execute("SHUTDOWN");
                statement.close();
                connection.close();
            }
            catch (SQLException e) {
                logger.error("Error closing database", e);
            }
        }
    }

    /**
     * The started database manager, null before the start.
     */
    public static DatabaseManager getInstance() {
        return instance;
    }

    public static boolean isBuiltinDatabase() {
        return builtinDatabase;
    }

    /**
     * A connection from the pool of the config database or of the main one; the caller closes it.
     */
    public Connection getConnection(boolean config) throws SQLException {
        // Before start both pools are null, so this throws NullPointerException.
        return (config ? configConnectionPool : connectionPool).getConnection();
    }

    public boolean start(Injector injector) {
        // A start that returned false leaves started unset.
        if (started) throw new IllegalStateException();

        // Runs before any database work. Failing to create the directory ends the process instead
        // of returning false.
        ensureSnapshotDirectory();
        Properties properties = getProperties();
        logger.info("Starting database in directory {}", ServerConfig.getDataDirectory());

        // Pending H2 backups are restored before migrateSchemas opens its first connection, so
        // migration and pools work on the restored files. The config backup goes first, and a
        // failure of either backup stops startup.
        if (!restoreBackup("config.bak")) return false;
        if (!restoreBackup("torrenex.bak")) return false;

        // Migration uses plain DriverManager connections and finishes before any pool is built.
        if (!migrateSchemas(properties)) {
            return false;
        }

        // c3p0 reads the named configuration "torrenex" from this file, so the property must be set
        // before the pool is constructed.
        System.setProperty("com.mchange.v2.c3p0.cfg.xml", ServerConfig.getConfigFile().getAbsolutePath());
        connectionPool = new ComboPooledDataSource("torrenex");
        configurePool(connectionPool, properties, JDBC_URL_KEY, "Could not create connection pool");

        // create config connection pool if jdbc.config.url is different from jdbc.url
        if (properties.getProperty(JDBC_CONFIG_URL_KEY) == null || properties.getProperty(JDBC_URL_KEY).equals(properties.getProperty(JDBC_CONFIG_URL_KEY))) {
            configConnectionPool = connectionPool;
        }
        else {
            configConnectionPool = new ComboPooledDataSource("torrenexConfig");
            configurePool(configConnectionPool, properties, JDBC_CONFIG_URL_KEY, "Could not create config connection pool");
        }

        // The stats collector is initialized only once the pools exist.
        DatabaseStatsCollector statsCollector = injector.getInstance(DatabaseStatsCollector.class);
        statsCollector.initialize();

        if (!builtinDatabase) {
            optimizer = injector.getInstance(DatabaseOptimizer.class);
            optimizer.start();
        }

        // instance is assigned only after every step above succeeded, so getInstance stays null
        // after a failed start.
        started = true;
        instance = this;
        logger.info("Database started");
        return true;
    }

    /**
     * Restores an H2 backup file from the data directory into that same directory and deletes the
     * backup after a successful restore. A missing file is not an error, and an external database
     * is left alone and reports success. Any Throwable, including one from Restore, makes the
     * caller's startup fail.
     */
    public boolean restoreBackup(String fileName) {
        if (!builtinDatabase) return true;

        try {
            File configBackup = new File(ServerConfig.getDataDirectory(), fileName);
            if (configBackup.isFile()) {
                logger.info("Restoring {}", fileName);
                Restore.execute(configBackup.getAbsolutePath(), ServerConfig.getDataDirectory().getAbsolutePath(), null);
                logger.info("Restoring succeeded");
                configBackup.delete();
            }
        }
        catch (Throwable tex) {
            logger.error("Error restoring {}", fileName, tex);
            return false;
        }
        return true;
    }

    /**
     * Copies URL, driver, user and password onto a pool and names PoolConnectionCustomizer by
     * class name, so c3p0 instantiates it. A PropertyVetoException, which setDriverClass declares,
     * ends the process with exit code 1 instead of returning.
     */
    private static void configurePool(ComboPooledDataSource pool, Properties properties, String urlKey, String error) {
        try {
            pool.setJdbcUrl(properties.getProperty(urlKey));
            pool.setDriverClass(properties.getProperty(JDBC_DRIVER_KEY));
            pool.setUser(properties.getProperty(JDBC_USER_KEY));
            pool.setPassword(properties.getProperty(JDBC_PASSWORD_KEY));
            pool.setConnectionCustomizerClassName(PoolConnectionCustomizer.class.getName());
        }
        catch (PropertyVetoException e) {
            logger.error(error, e);
            System.exit(1);
        }
    }

    /**
     * mkdir creates only the last path element, so the parent must already exist; on failure the
     * process exits with code 1. The directory is handed to SnapshotFile whether it was created
     * now or already existed.
     */
    private void ensureSnapshotDirectory() {
        if (!snapshotDirectory.exists()) {
            if (!snapshotDirectory.mkdir()) {
                logger.error("Could not create snapshot directory \"{}\"", snapshotDirectory.getPath());
                System.exit(1);
            }
        }
        SnapshotFile.setSnapshotDirectory(snapshotDirectory);
    }

    /**
     * Migrates the main database and, for the builtin setup, also the separate config database,
     * using one shared map of migration classes. The main database always gets upgrade steps, and
     * gets downgrade steps too when it is external. The builtin config database gets only
     * downgrade steps. Any exception, including a failed lookup of migration classes, is logged
     * and turns into false.
     */
    private boolean migrateSchemas(Properties properties) {
        // initialize or migrate database
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(properties.getProperty(JDBC_URL_KEY), properties.getProperty(JDBC_USER_KEY), properties.getProperty(JDBC_PASSWORD_KEY));
            Map<Integer, SchemaMigration> migrations = loadMigrations();
            if (!migrateSchema(migrations, connection, "Database", true, !builtinDatabase)) {
                return false;
            }

            // the builtin database keeps the config schema in a separate database
            if (builtinDatabase) {
                // The connection variable is reused here. On this path migrateSchema has already
                // closed the main connection, and the finally block closes whichever connection
                // was assigned last.
                connection = DriverManager.getConnection(properties.getProperty(JDBC_CONFIG_URL_KEY), properties.getProperty(JDBC_USER_KEY), properties.getProperty(JDBC_PASSWORD_KEY));
                if (!migrateSchema(migrations, connection, "Config database", false, true)) {
                    return false;
                }
            }
        }
        catch (Exception e) {
            logger.error("Cannot connect to database or access schema version", e);
            return false;
        }
        finally {
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (SQLException e) {
                    logger.error("Error closing database connection", e);
                }
            }
        }
        return true;
    }

    /**
     * Reads the stored version from schema_version. If that query fails, the table is taken as
     * missing, created and stamped with MAX_SCHEMA_VERSION, so a new database skips every
     * migration step. A version above the maximum aborts. Any other version runs the steps after
     * it and then writes MAX_SCHEMA_VERSION back.
     */
    private boolean migrateSchema(Map<Integer, SchemaMigration> migrations, Connection connection, String typeName, boolean up, boolean down) throws SQLException {
        Statement statement = connection.createStatement();
        int version = 0;
        boolean firstRun = false;
        try {
            version = executeIntQuery("SELECT version from schema_version", statement);
        }
        catch (SQLException e) {
            // ignore, we need to create schema_version table
            try {
                statement.execute("CREATE TABLE schema_version (version int)");
                statement.execute("INSERT INTO schema_version VALUES(" + MAX_SCHEMA_VERSION + " )");
                firstRun = true;
            }
            catch (SQLException e2) {
                // ignored, the following query reports a remaining problem
            }
            // If the create or insert failed, this query throws, and migrateSchemas logs the error
            // and returns false.
            version = executeIntQuery("SELECT version from schema_version", statement);
        }
        if (version > MAX_SCHEMA_VERSION) {
            logger.error("{} schema version is newer than expected: {}. Aborting.", typeName, version);
            return false;
        }
        else {
            logger.info("{} schema version is {}", typeName, version);

            if (!applyMigrations(migrations, version, statement, up, down)) {
                return false;
            }

            // Only a freshly created schema with downgrade steps but no upgrade steps, which is
            // the builtin config database, gets afterUpgrade from every migration, in the map's
            // iteration order.
            if (firstRun && !up && down) {
                for (SchemaMigration migration : migrations.values()) {
                    migration.afterUpgrade(statement);
                }
            }

            // Written even when no step ran. If applyMigrations failed, this line is not reached
            // and the old version stays, so the same steps run again on the next start.
            statement.executeUpdate("UPDATE schema_version SET version=" + MAX_SCHEMA_VERSION);
        }
        statement.close();
        connection.close();

        return true;
    }

    /**
     * Runs the migration of each version from version + 1 up to MAX_SCHEMA_VERSION and skips
     * versions that have no class. With version 6 and a maximum of 9, the classes for 7, 8 and 9
     * run in that order; with both flags set, a version's upgrade runs before its downgrade. The
     * first Throwable stops the loop and returns false, leaving later versions unapplied.
     */
    private boolean applyMigrations(Map<Integer, SchemaMigration> migrations, int version, Statement statement, boolean up, boolean down) {
        try {
            for (int v = version + 1; v <= MAX_SCHEMA_VERSION; v++) {
                SchemaMigration migration = migrations.get(v);
                if (migration == null) {
                    continue;
                }
                logger.info("Updating to version {}", v);

                if (up) {
                    migration.upgrade(statement, builtinDatabase);
                }
                if (down) {
                    migration.downgrade(statement, builtinDatabase);
                }
            }
        }
        catch (Throwable tex) {
            logger.error("error updating database", tex);
            return false;
        }
        return true;
    }

    /**
     * Instantiates every SchemaMigration subclass that ClassFinder returns for the migration
     * package through its no-argument constructor, and keys each by getVersion. Two classes with
     * the same version leave only the one put last.
     */
    @NotNull
    private static Map<Integer, SchemaMigration> loadMigrations() throws IOException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Map<Integer, SchemaMigration> result = new HashMap<>();
        for (Class<? extends SchemaMigration> type : ClassFinder.findClasses(SchemaMigration.class, SchemaMigration.class.getPackage().getName(), SchemaMigration.class)) {
            SchemaMigration instance = type.getDeclaredConstructor().newInstance();
            result.put(instance.getVersion(), instance);
        }
        return result;
    }

    /**
     * Moves to the first row and returns its first column as an int. The result set is closed even
     * when reading fails.
     */
    private int executeIntQuery(String query, Statement statement) throws SQLException {
        ResultSet result = statement.executeQuery(query);
        try {
            result.next();
            return result.getInt(1);
        }
        finally {
            result.close();
        }
    }

    /**
     * These readings cover the main pool only, never a separate config pool. Each returns 0 before
     * start, and also returns 0 after logging when c3p0 throws an SQLException.
     */
    @Telemetry(value = "DB Connections", line = "Busy")
    private static long getBusyConnectionCount() {
        if (instance != null) {
            try {
                return instance.connectionPool.getNumBusyConnections();
            }
            catch (SQLException e) {
                logger.error("Error getting connection stats", e);
            }
        }
        return 0;
    }

    @Telemetry(value = "DB Connections", line = "Idle")
    private static long getIdleConnectionCount() {
        if (instance != null) {
            try {
                return instance.connectionPool.getNumIdleConnections();
            }
            catch (SQLException e) {
                logger.error("Error getting connection stats", e);
            }
        }
        return 0;
    }

    @Telemetry(value = "DB Connections", line = "Total")
    private static long getTotalConnectionCount() {
        if (instance != null) {
            try {
                return instance.connectionPool.getNumConnections();
            }
            catch (SQLException e) {
                logger.error("Error getting connection stats", e);
            }
        }
        return 0;
    }

    /**
     * Both optimization readings come from the optimizer, so they stay 0 with the builtin
     * database, where no optimizer is created.
     */
    @Telemetry(value = "DB Optimizations", line = "Count")
    private static long getOptimizationCount() {
        if (instance != null) {
            DatabaseOptimizer optimizer = instance.optimizer;
            if (optimizer != null) return optimizer.getRunCount();
        }

        return 0;
    }

    @Telemetry(value = "DB Optimizations", line = "Errors")
    private static long getOptimizationErrorCount() {
        if (instance != null) {
            DatabaseOptimizer optimizer = instance.optimizer;
            if (optimizer != null) return optimizer.getErrorCount();
        }
        return 0;
    }
}
