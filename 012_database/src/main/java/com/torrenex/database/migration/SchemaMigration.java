package com.torrenex.database.migration;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * One step of the database schema. DatabaseManager finds the migrations of this package and applies those
 * above the stored version: upgrade on the data database, downgrade on the config database, and afterUpgrade
 * on a config database that was just created. The flag tells the built-in H2 database from MySQL.
 */
public interface SchemaMigration {

    int getVersion();

    void upgrade(Statement statement, boolean builtin) throws SQLException;

    void downgrade(Statement statement, boolean builtin) throws SQLException;

    void afterUpgrade(Statement statement) throws SQLException;

}
