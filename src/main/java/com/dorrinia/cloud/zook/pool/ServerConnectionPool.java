/*
 * Wraps one C3P0 pool for a single MySQL server and schema and hands out connections with
 * auto-commit off. Once invalidated, the pool is destroyed only after every handed-out connection
 * has come back. An outstanding-connection counter and an active flag, both guarded by the
 * instance lock, are checked in closeIfNotActive. That check runs after invalidate, after each
 * returned connection and after each failed checkout. Older connections therefore keep working
 * until they are closed through closeConnection.
 */
package com.dorrinia.cloud.zook.pool;

import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServerConnectionPool {

    private static final Logger logger = LoggerFactory.getLogger(ServerConnectionPool.class);
    private final DataSource ds;
    private final PoolMonitor poolMonitor;
    private int providedConnectionCount = 0;
    private boolean active = true;

    ServerConnectionPool(String serverAddress, String schemaName, Properties connProperties, String poolName)
            throws SQLException {
        String jdbcUrl = String.format("jdbc:mysql://%s:3306/%s", serverAddress, schemaName);
        DataSource unpooled = DataSources.unpooledDataSource(jdbcUrl, connProperties);
        Map<String, String> pooledProps = new HashMap<>();

        // Keeps 5 to 20 connections, drops those idle over 3600 seconds, disables statement
        // caching and tests idle connections every 120 seconds.
        pooledProps.put("minPoolSize", "5");
        pooledProps.put("initialPoolSize", "5");
        pooledProps.put("maxPoolSize", "20");
        pooledProps.put("maxIdleTime", "3600");
        pooledProps.put("maxStatements", "0");
        pooledProps.put("idleConnectionTestPeriod", "120");
        pooledProps.put("preferredTestQuery", "select 1");
        // Becomes the name= part of the JMX object name used by PoolMonitor and PoolRegistry.
        pooledProps.put("dataSourceName", poolName);

        ds = DataSources.pooledDataSource(unpooled, pooledProps);

        poolMonitor = new PoolMonitor(ds);
    }

    private synchronized void closeIfNotActive() {
        // When invalidate runs with no connections out, the pool is destroyed at once.
        if (!active && providedConnectionCount <= 0) {
            close();
        }
    }

    synchronized void invalidate() {
        active = false;

        if (poolMonitor != null) {
            poolMonitor.stop();
        }

        closeIfNotActive();
    }

    private Connection configureConnection(Connection connection) throws SQLException {
        if (connection.getAutoCommit()) {
            connection.setAutoCommit(false);
        }

        return connection;
    }

    Connection getConnection() throws SQLException {
        synchronized (this) {
            if (!active) {
                throw new SQLException("Obtaining connection from an invalidated server connection pool.");
            }

            // Counted before the connection is taken, so an invalidate meanwhile does not destroy
            // the pool under it.
            providedConnectionCount++;
        }

        Connection connection;

        try {
            connection = ds.getConnection();
        } catch (SQLException e) {
            // Undoes the early increment; this may be the last outstanding checkout, letting an
            // invalidated pool close.
            synchronized (this) {
                providedConnectionCount--;
                closeIfNotActive();
            }
            throw e;
        }

        try {
            configureConnection(connection);
        } catch (SQLException e) {
            // The connection goes back to the pool and the count drops, so the count only covers
            // connections actually handed out.
            closeConnection(connection);
            throw e;
        }

        return connection;
    }

    void closeConnection(Connection connection) throws SQLException {
        try {
            connection.close();
        } finally {
            synchronized (this) {
                // Runs in finally so the count drops even if close throws; otherwise an
                // invalidated pool could never be destroyed.
                providedConnectionCount--;
                closeIfNotActive();
            }
        }
    }

    /**
     * Errors are logged rather than thrown, because this runs inside invalidate and
     * closeConnection.
     */
    private void close() {
        try {
            DataSources.destroy(ds);
        } catch (SQLException ex) {
            logger.error("Unable to destroy C3P0 connection pool", ex);
        }
    }
}
