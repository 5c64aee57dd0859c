/*
 * Schema migration to version 6. It drops an index on transaction_names, adds a type column and,
 * when useAlter is set, dumps the listed config tables to a script file. The path of that file is
 * kept in the instance so that rollback can restore from it.
 */
package com.torrenex.database.migration;

import com.torrenex.common.util.DriverLoader;
import com.torrenex.database.DatabaseManager;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

public class InitConfigMigration implements SchemaMigration {

  private static final String CONFIG_SCRIPT_NAME = "initConfig.sql";
  private String scriptPath;

  @Override
  public int getVersion() {
    return 6;
  }

  @Override
  public void upgrade(Statement statement, boolean useAlter) throws SQLException {
    try {
      // A failure to drop the index is only logged as a warning, so the migration carries on.
      DriverLoader.getInstance().dropIndex(statement, "transaction_names", "transaction_index");
    } catch (SQLException e) {
      DatabaseManager.logger.warn("could not drop index", e);
    }
    try {
      // Existing rows get the default 127. Any failure, including a column that already exists, is
      // logged and skipped.
      statement.execute("alter table transaction_names add column type TINYINT DEFAULT 127");
    } catch (Throwable e) {
      DatabaseManager.logger.info("column type already exists: {}", String.valueOf(e));
    }
    if (useAlter) {
      scriptPath = new File(DatabaseManager.getDatabaseDirectory(), CONFIG_SCRIPT_NAME).getAbsolutePath();
      // The SCRIPT TO command writes the listed tables into initConfig.sql in the database
      // directory. The path is stored before the export runs.
      statement.execute("SCRIPT TO '" + scriptPath + "' CHARSET 'UTF-8' TABLE ADDITIONAL_TELEMETRY,ADDITIONAL_TELEMETRY_FORMAT,FILTER_SET,GLOBAL_CONFIG,GROUP_CONFIG,LICENSE_KEYS,TELEMETRY_LIST_IDS,THRESHOLD_CUSTOM,UPDATE_CHECK,USER,VM,VM_INSTANCE,VM_NAMES");
    }
  }

  @Override
  public void afterMigrate(Statement statement, boolean useAlter) throws SQLException {
    //nothing to do
  }

  @Override
  public void rollback(Statement statement) throws SQLException {
    // scriptPath stays null unless upgrade ran on this same instance with useAlter. Otherwise
    // rollback does nothing.
    if (scriptPath != null) {
      statement.execute("RUNSCRIPT FROM '" + scriptPath + "' CHARSET 'UTF-8'");
      // The script file is deleted after it is replayed, so a second rollback would have no file
      // to run.
      new File(scriptPath).delete();
    }
  }
}
