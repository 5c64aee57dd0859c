/*
 * Migration version 2 adds a TINYINT column transactionType after id in sampling_data and drops
 * the sampling_data_query index through the SQL dialect; downgrade and afterUpgrade are empty.
 */
package com.torrenex.database.migration;

import com.torrenex.server.db.SqlDialect;
import com.torrenex.database.DatabaseManager;

import java.sql.SQLException;
import java.sql.Statement;

public class AddTransactionTypeMigration implements SchemaMigration {
    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public void upgrade(Statement stmt, boolean readOnly) throws SQLException {
        try {
            stmt.execute("alter table sampling_data add column transactionType TINYINT after id");
        } catch (SQLException e) {
            DatabaseManager.logger.error("error updating database", e);
        }
        // A separate try block lets the index drop run even when adding the column failed; both
        // failures are only logged, never thrown.
        try {
            SqlDialect.getInstance().dropIndex(stmt, "sampling_data", "sampling_data_query");
        } catch (SQLException e) {
            DatabaseManager.logger.error("error updating database", e);
        }
    }

    @Override
    public void downgrade(Statement stmt, boolean readOnly) throws SQLException {
    }
    
    @Override
    public void afterUpgrade(Statement stmt) {
    }
}
