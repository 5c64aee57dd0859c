/*
 * Migration version 4 adds a nullable boolean column hidden to additional_telemetry; a failing
 * ALTER is logged and not rethrown, so an existing column does not stop the migration. Downgrade
 * and afterUpgrade do nothing.
 */
package com.torrenex.database.migration;

import com.torrenex.database.DatabaseManager;

import java.sql.SQLException;
import java.sql.Statement;

public class AddHiddenColumnMigration implements SchemaMigration {
    @Override
    public int getVersion() {
        return 4;
    }

    @Override
    public void upgrade(Statement stmt, boolean readOnly) throws SQLException {
        try {
            stmt.execute("ALTER TABLE additional_telemetry ADD column hidden BOOL");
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
