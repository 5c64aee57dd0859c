package com.torrenex.database;

import com.mchange.v2.c3p0.AbstractConnectionCustomizer;

import java.sql.Connection;

/**
 * c3p0 creates this by its class name for each pool; it logs the connections the pools open and close.
 */
public class PoolConnectionCustomizer extends AbstractConnectionCustomizer {

    @Override
    public void onAcquire(Connection connection, String parentDataSourceIdentityToken) {
        DatabaseManager.logger.debug("database connection opened");
    }

    @Override
    public void onDestroy(Connection connection, String parentDataSourceIdentityToken) {
        DatabaseManager.logger.debug("database connection closed");
    }
}
