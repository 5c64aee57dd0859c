/*
 * Schema migration to version 9. It adds a mark column to several name tables and points each
 * sampling_data row's nameId at a transaction_names row of type 0 with the same text. It then
 * widens the name id columns to BIGINT. Failures are logged at info level and do not stop the
 * migration.
 */
package com.torrenex.database.migration;

import com.torrenex.agent.base.util.collections.primitive.IntIntHashMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.torrenex.database.DatabaseManager;

public class NameIdMigration implements SchemaMigration {

  @Override
  public int getVersion() {
    return 9;
  }

  @Override
  public void upgrade(Statement statement, boolean useAlter) throws SQLException {
    addMarkColumn(statement, "transaction");
    addMarkColumn(statement, "snapshot");
    addMarkColumn(statement, "sampling");
    // The remap runs before the widening, while nameId can still be read and written with getInt
    // and updateInt.
    remapSamplingNameIds(statement);
    
    // try to change name ids to bigint
    try {
      // The useAlter flag selects between ALTER COLUMN and MODIFY syntax. If the first statement
      // fails, the second is not attempted.
      if (useAlter) {
        statement.execute("alter table sampling_data alter column nameId BIGINT");
        statement.execute("alter table transaction_names alter column id BIGINT NOT NULL AUTO_INCREMENT");
      } else {
        statement.execute("alter table sampling_data modify nameId BIGINT");
        statement.execute("alter table transaction_names modify id BIGINT NOT NULL AUTO_INCREMENT");
      }
    } catch (SQLException e) {
      DatabaseManager.logger.info("error changing column: {}", String.valueOf(e));
    }
  }

  private void remapSamplingNameIds(Statement statement) {
    // Caches old sampling name ids mapped to new transaction name ids. A value of 0 is treated as
    // not yet mapped.
    IntIntHashMap map = new IntIntHashMap();
    // The sampling query is forward-only and updatable, so each row's nameId is rewritten in place
    // as the cursor moves.
    try (PreparedStatement samplingQuery = statement.getConnection().prepareStatement("select id, nameId from sampling_data", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
         PreparedStatement samplingNameQuery = statement.getConnection().prepareStatement("select value from sampling_names where id=?");
         PreparedStatement transactionLookup = statement.getConnection().prepareStatement("select id from transaction_names where type=0 and value=? ORDER BY id");
         PreparedStatement transactionInsert = statement.getConnection().prepareStatement("insert into transaction_names (value, type) values (?, 0)", PreparedStatement.RETURN_GENERATED_KEYS);
         ResultSet samplings = samplingQuery.executeQuery()) {
      while (samplings.next()) {
        int name = samplings.getInt(2);
        int value = map.get(name);
        try {
          if (value == 0) {
            // Once the cache holds more than 2,000,000 entries it is emptied, which bounds memory.
            // Names seen later are looked up in the database again.
            if (map.size() > 2_000_000) {
              map.clear();
            }
            samplingNameQuery.setInt(1, name);
            try (ResultSet nameRows = samplingNameQuery.executeQuery()) {
              if (nameRows.next()) {
                String nameString = nameRows.getString(1);
                if (nameString != null) {
                  transactionLookup.setString(1, nameString);
                  try (ResultSet transactionRows = transactionLookup.executeQuery()) {
                    // With ORDER BY id, the lowest matching transaction id is used when several
                    // rows share the text.
                    if (transactionRows.next()) {
                      value = transactionRows.getInt(1);
                    } else {
                      // A name with no transaction row is inserted as type 0, and its generated
                      // key becomes the new id.
                      transactionInsert.setString(1, nameString);
                      transactionInsert.execute();
                      try (ResultSet generatedKeys = transactionInsert.getGeneratedKeys()) {
                        if (generatedKeys.next()) {
                          value = generatedKeys.getInt(1);
                        }
                      }
                    }
                  }
                }
              }
            }

            // Only non-zero results are cached, so an unresolved name is retried the next time it
            // appears.
            if (value != 0) {
              map.put(name, value);
            }
          }
        } catch (Throwable t) {
          // A failure for one name is logged and the loop goes on. The row is still written with
          // whatever value has been found so far.
          DatabaseManager.logger.info("error updating sampling name id {}: {}", name, t);
        }
        // Rows whose name could not be resolved are written with nameId 0.
        samplings.updateInt(2, value);
        samplings.updateRow();
      }
    } catch (Throwable t) {
      // A failure outside the per-row handling ends the remap. Rows updated up to that point keep
      // their new ids.
      DatabaseManager.logger.info("error updating sampling name ids: {}", String.valueOf(t));
    }
    
    
  }

  private void addMarkColumn(Statement statement, String table) {
    try {
      // The table name is built from the prefix, so "transaction" becomes transaction_names.
      // Existing rows get mark TRUE, and a failure such as an existing column is only logged.
      statement.execute("alter table " + table + "_names add column mark BOOL NOT NULL DEFAULT TRUE");
    } catch (Throwable e) {
      DatabaseManager.logger.info("column type already exists: {}", String.valueOf(e));
    }
  }

  @Override
  public void downgrade(Statement statement, boolean useAlter) throws SQLException {
    addMarkColumn(statement, "vm");
  }

  @Override
  public void afterUpgrade(Statement statement) throws SQLException {
    //nothing to do
  }
}
