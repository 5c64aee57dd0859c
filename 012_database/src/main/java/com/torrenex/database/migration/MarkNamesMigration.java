/*
 * Migration version 9 works in three steps, and failures in any of them are logged without
 * stopping the migration. First it adds a mark column, default true, to the transaction, snapshot
 * and sampling name tables. Next it points every sampling_data row at a transaction name of type 0
 * instead of a sampling name. Last it widens sampling_data.nameId and transaction_names.id to
 * BIGINT. The rewrite walks sampling_data once through an updatable result set, caching sampling
 * to transaction id pairs to avoid repeated lookups.
 */
package com.torrenex.database.migration;

import com.torrenex.agent.base.util.collections.primitive.IntIntHashMap;
import com.torrenex.agent.base.util.collections.primitive.IntIntMap;
import com.torrenex.database.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MarkNamesMigration implements SchemaMigration {
    @Override
    public int getVersion() {
        return 9;
    }

    @Override
    public void upgrade(Statement stmt, boolean readOnly) throws SQLException {
        addMarkColumn(stmt, "transaction");
        addMarkColumn(stmt, "snapshot");
        addMarkColumn(stmt, "sampling");
        // The rewrite runs before the columns are widened and reads and writes the ids as int.
        rewriteSamplingNameIds(stmt);
        try {
            // readOnly selects between ALTER COLUMN and MODIFY syntax; both statements share one
            // try, so if the first fails the second is not attempted.
            if (readOnly) {
                stmt.execute("alter table sampling_data alter column nameId BIGINT");
                stmt.execute("alter table transaction_names alter column id BIGINT NOT NULL AUTO_INCREMENT");
            } else {
                stmt.execute("alter table sampling_data modify nameId BIGINT");
                stmt.execute("alter table transaction_names modify id BIGINT NOT NULL AUTO_INCREMENT");
            }
        } catch (SQLException e) {
            DatabaseManager.logger.info("error changing column: " + e.toString());
        }
    }

    /**
     * Rewrites sampling nameId to take value of transaction nameId instead of sampling nameId
     */
    private void rewriteSamplingNameIds(Statement stmt) {
        // Maps a sampling name id to the transaction name id it was rewritten to; a lookup result
        // of 0 is treated as not cached, and 0 is never stored.
        IntIntMap map = new IntIntHashMap();
        try (
                PreparedStatement samplingDataStmt = stmt.getConnection().prepareStatement(
                        "select id, nameId from sampling_data", 
                        ResultSet.TYPE_FORWARD_ONLY, 
                        ResultSet.CONCUR_UPDATABLE);
                PreparedStatement samplingNameStmt = stmt.getConnection().prepareStatement(
                        "select value from sampling_names where id=?");
                PreparedStatement transactionNameStmt = stmt.getConnection().prepareStatement(
                        "select id from transaction_names where type=0 and value=? ORDER BY id");
                PreparedStatement insertTransactionNameStmt = stmt.getConnection().prepareStatement(
                        "insert into transaction_names (value, type) values (?, 0)",
                        Statement.RETURN_GENERATED_KEYS);
                ResultSet samplingDataResult = samplingDataStmt.executeQuery()) {
            
            // Example: two rows with nameId 7, where sampling_names id 7 holds "X" and
            // transaction_names has type 0 rows for "X" with ids 42 and 51. The first row gets 42,
            // the smallest id because of ORDER BY, caches 7 to 42 and is set to 42. The second row
            // takes 42 from the map without a query.
            while (samplingDataResult.next()) {
                int samplingNameId = samplingDataResult.getInt(2);
                int transactionNameId = map.get(samplingNameId);
                try {
                    if (transactionNameId == 0) {
                        // Once more than two million pairs are held the whole cache is dropped, so
                        // later rows query again instead of the map growing further.
                        if (map.size() > 2000000) {
                            map.clear(); // limit memory usage of the map
                        }
                        samplingNameStmt.setInt(1, samplingNameId);
                        try (ResultSet samplingNameResult = samplingNameStmt.executeQuery()) {
                            if (samplingNameResult.next()) {
                                String samplingName = samplingNameResult.getString(1);
                                if (samplingName != null) {
                                    transactionNameStmt.setString(1, samplingName);
                                    try (ResultSet transactionNameResult = transactionNameStmt.executeQuery()) {
                                        if (transactionNameResult.next()) {
                                            transactionNameId = transactionNameResult.getInt(1);
                                        } else {
                                            // No type 0 transaction name has this value yet, so
                                            // one is inserted and its generated key is used.
                                            insertTransactionNameStmt.setString(1, samplingName);
                                            insertTransactionNameStmt.execute();
                                            try (ResultSet transactionNameInsertResult = insertTransactionNameStmt.getGeneratedKeys()) {
                                                if (transactionNameInsertResult.next()) {
                                                    transactionNameId = transactionNameInsertResult.getInt(1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A missing sampling name or a null value leaves the id at 0, which is not
                        // cached, so later rows with the same id query again.
                        if (transactionNameId != 0) {
                            map.put(samplingNameId, transactionNameId);
                        }
                    }
                } catch (Throwable t) {
                    // An error for one row is logged and the row is still written below with
                    // whatever id was reached, possibly 0.
                    DatabaseManager.logger.info("error updating sampling name id " + samplingNameId + ": " + t.toString());
                }
                samplingDataResult.updateInt(2, transactionNameId);
                // Writes the new nameId into the current sampling_data row, which needs the
                // CONCUR_UPDATABLE result set.
                samplingDataResult.updateRow();
            }
        } catch (Throwable t) {
            // A failure outside the per-row handling ends the rewrite, and rows already updated
            // keep their new ids.
            DatabaseManager.logger.info("error updating sampling name ids: " + t.toString());
        }
    }

    private void addMarkColumn(Statement stmt, String prefix) {
        try {
            // Any failure, for example a column that already exists, is logged and swallowed so
            // upgrade continues.
            stmt.execute("alter table " + prefix + "_names add column mark BOOL NOT NULL DEFAULT TRUE");
        } catch (Throwable e) {
            DatabaseManager.logger.info("column type already exists: " + e.toString());
        }
    }

    @Override
    public void downgrade(Statement stmt, boolean readOnly) throws SQLException {
        // Downgrade adds the mark column to vm_names.
        addMarkColumn(stmt, "vm");
    }
    
    @Override
    public void afterUpgrade(Statement stmt) throws SQLException {   
    }
}
