/*
 * Migration version 5 adds a nullable BIGINT column uncompressedLength to snapshot_file. An
 * SQLException from the ALTER is logged rather than thrown, so running it on an already updated
 * table passes. Downgrade and afterUpgrade do nothing.
 */
package com.torrenex.database.migration;

import com.torrenex.database.DatabaseManager;

import java.sql.SQLException;
import java.sql.Statement;

public class AddUncompressedLengthMigration implements SchemaMigration {
    @Override
    public int getVersion() {
        return 5;
    }

    @Override
    public void upgrade(Statement stmt, boolean readOnly) throws SQLException {
        try {
            stmt.execute("ALTER TABLE snapshot_file ADD column uncompressedLength BIGINT");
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
