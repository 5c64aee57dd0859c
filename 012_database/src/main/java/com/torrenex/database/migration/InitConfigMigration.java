/*
 * Migration version 6 drops the transaction_index index and adds a type column defaulting to 127
 * to transaction_names. When readOnly is true it also exports a fixed set of configuration tables
 * to initConfig.sql in the database directory, using an H2 SCRIPT TO command. afterUpgrade replays
 * that file with RUNSCRIPT and deletes it. It must therefore run on the same instance after
 * upgrade, since scriptPath carries the file location between the two calls.
 */
package com.torrenex.database.migration;

import com.torrenex.server.db.SqlDialect;
import com.torrenex.database.DatabaseManager;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

public class InitConfigMigration implements SchemaMigration {
    private static final String INIT_CONFIG_FILE_NAME = "initConfig.sql";
    /**
     * Null unless upgrade ran with readOnly true; afterUpgrade skips the replay when it is null.
     */
    private String scriptPath;

    @Override
    public int getVersion() {
        return 6;
    }

    @Override
    public void upgrade(Statement stmt, boolean readOnly) throws SQLException {
        try {
            SqlDialect.getInstance().dropIndex(stmt, "transaction_names", "transaction_index");
        } catch (SQLException e) {
            DatabaseManager.logger.warn("could not drop index", e);
        }
        try {
            stmt.execute("alter table transaction_names add column type TINYINT DEFAULT 127");
        } catch (Throwable e) {
            // Any failure here is logged as the column already existing, so upgrade goes on to the
            // export.
            DatabaseManager.logger.info("column type already exists: " + e.toString());
        }
        if (readOnly) {
            scriptPath = new File(DatabaseManager.getDatabaseDirectory(), INIT_CONFIG_FILE_NAME).getAbsolutePath();
            stmt.execute(
                    "SCRIPT TO '" 
                    + scriptPath
                    + "' CHARSET 'UTF-8' TABLE ADDITIONAL_TELEMETRY,ADDITIONAL_TELEMETRY_FORMAT,FILTER_SET,GLOBAL_CONFIG,GROUP_CONFIG,LICENSE_KEYS,TELEMETRY_LIST_IDS,THRESHOLD_CUSTOM,UPDATE_CHECK,USER,VM,VM_INSTANCE,VM_NAMES");
        }
    }

    @Override
    public void downgrade(Statement stmt, boolean readOnly) throws SQLException {
    }
    
    @Override
    public void afterUpgrade(Statement stmt) throws SQLException {
        if (scriptPath != null) {
            stmt.execute("RUNSCRIPT FROM '" + scriptPath + "' CHARSET 'UTF-8'");
            new File(scriptPath).delete();
        }
    }
}
