/*
 * Migration version 8 does nothing on upgrade. Its downgrade first applies stored XSL stylesheets
 * to the content of user and global_config. It then normalizes the XML content of user,
 * global_config, group_config and filter_set in that order, so the XSL output is what gets
 * normalized.
 */
package com.torrenex.database.migration;

import java.sql.SQLException;
import java.sql.Statement;

public class TransformConfigXmlMigration implements SchemaMigration {
    @Override
    public int getVersion() {
        return 8;
    }

    @Override
    public void upgrade(Statement stmt, boolean readOnly) throws SQLException {
    }

    @Override
    public void downgrade(Statement stmt, boolean readOnly) throws SQLException {
        ContentTransformer.transformWithXsl("user", "transform_8_user.xsl", stmt);
        ContentTransformer.transformWithXsl("global_config", "transform_8_global_config.xsl", stmt);
        transformTables(stmt, "user", "global_config", "group_config", "filter_set");
    }

    private void transformTables(Statement stmt, String... tableNames) throws SQLException {
        // Tables are handled in argument order, and an exception from one stops the remaining
        // ones.
        for (String tableName : tableNames) {
            ContentTransformer.transformWithNormalizer(tableName, stmt);
        }
    }
    
    @Override
    public void afterUpgrade(Statement stmt) throws SQLException {   
    }
}
