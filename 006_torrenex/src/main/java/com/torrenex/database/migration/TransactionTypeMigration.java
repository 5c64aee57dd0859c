/*
 * Schema migration to version 2. It adds a transactionType column to sampling_data and drops the
 * sampling_data_query index. Each step logs its own SQLException as an error, so the second step
 * runs even if the first fails. Downgrade and afterUpgrade do nothing.
 */
package com.torrenex.database.migration;

import com.torrenex.server.db.SqlDialect;
import com.torrenex.database.DatabaseManager;

import java.sql.SQLException;
import java.sql.Statement;

public class TransactionTypeMigration implements SchemaMigration {

  @Override
  public int getVersion() {
    return 2;
  }

  @Override
  public void upgrade(Statement statement, boolean useAlter) throws SQLException {
    try {
      // The AFTER id clause places the new column directly after id. The column has no default, so
      // existing rows hold null.
      statement.execute("alter table sampling_data add column transactionType TINYINT after id");
    } catch (SQLException e) {
      DatabaseManager.logger.error("error updating database", e);
    }
    try {
      SqlDialect.getInstance().dropIndex(statement, "sampling_data", "sampling_data_query");
    } catch (SQLException e) {
      DatabaseManager.logger.error("error updating database", e);
    }
  }

  @Override
  public void downgrade(Statement statement, boolean useAlter) throws SQLException {
  }

  @Override
  public void afterUpgrade(Statement statement) {
    //nothing
  }
}
