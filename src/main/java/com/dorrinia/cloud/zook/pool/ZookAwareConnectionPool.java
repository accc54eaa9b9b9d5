package com.dorrinia.cloud.zook.pool;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.ServiceLocator;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection pool obtaining connections from 'current' Database zookeeper service.
 */
public class ZookAwareConnectionPool {

    private static final Logger logger = LoggerFactory.getLogger(ZookAwareConnectionPool.class);
    private final ServiceLocator serviceLocator;
    private final String instanceId;
    private final String schema;
    private final String poolName;
    /**
     * Maps each borrowed connection to the server pool it came from, so a release after a server
     * switch reaches the right pool.
     */
    private final ConcurrentMap<Connection, ServerConnectionPool> connectionPools = Maps.newConcurrentMap();
    private ServerConnectionPool currentServerConnectionPool = null;
    private String currentServerAddress;
    private Properties currentServerProperties;

    static {
        // One PoolRegistry per JVM. An existing registration under the same name is replaced, and
        // failure is only logged.
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            PoolRegistry poolRegistry = new PoolRegistry();
            ObjectName oname = new ObjectName(PoolRegistry.POOL_REGISTRY_OBJECT_NAME);

            if (mbs.isRegistered(oname)) {
                mbs.unregisterMBean(oname);
                logger.info("Unregistred previously registered PooledDataSourceRegistry MBean");
            }

            mbs.registerMBean(poolRegistry, oname);
        } catch (Exception ex) {
            logger.warn("MBean registration for PoolRegistry failed.", ex);
        }
    }

    /**
     * Creates new ZookAwareConnectionPool object, which creates separate connection pools to instances which it uses.
     * It is using schema name as a part of pool name.
     *
     * @param serviceLocator ServiceLocator used to find other servers
     * @param instanceId Name of instance in ZooKeeper, for SAMEPAGE database must be null
     * @param schema Name of the schema in database to connect to
     * @throws SQLException
     */
    ZookAwareConnectionPool(ServiceLocator serviceLocator, String instanceId, String schema)
            throws SQLException {
        this.serviceLocator = serviceLocator;
        this.instanceId = instanceId;
        this.schema = schema;
        // For example, instance "a1" and schema "workspace_master" give "a1/workspace_master"; a
        // null instance gives just the schema.
        this.poolName = Joiner.on("/").skipNulls().join(instanceId, schema);
    }

    private Service getServiceSnapshot() {
        Service snapshotService = null;

        // Returns null when the locator has no service or no service has a matching "instance.id".
        // Matching ignores case, and the first match wins.
        if (instanceId == null) {
            snapshotService = serviceLocator.getServiceSnapshot();
        } else {
            for (Service service : serviceLocator.getAllServicesSnapshot()) {
                if (instanceId.equalsIgnoreCase(service.getCustomProperties().getProperty("instance.id"))) {
                    snapshotService = service;
                    break;
                }
            }
        }

        return snapshotService;
    }

    private boolean serviceHasChanged(Service newService) {
        return !(newService.addressEquals(currentServerAddress) && newService
                .customPropertiesEquals(currentServerProperties));
    }

    /** Keeps only the "db." prefixed properties, with the prefix stripped. */
    private static Properties getDbPropertiesOnly(Properties source) {
        // Null or empty input is returned as is, not copied.
        if (source == null || source.isEmpty()) {
            return source;
        } else {
            Properties target = new Properties();

            for (Map.Entry<Object, Object> entry : source.entrySet()) {
                String key = entry.getKey().toString();

                if (key.startsWith("db.")) {
                    // For example, "db.user" becomes "user" for the JDBC driver; all other keys
                    // are dropped.
                    target.put(key.substring(3), entry.getValue());
                }
            }

            return target;
        }
    }

    /**
     * Obtains JDBC connection from Database service configured in ZooKeeper.
     * Service configuration properties should contain "instance.id" property to distinguish between types of database.
     * If instanceId is null, the service locator's current service is used.
     *
     * @return Connection object from Database pool.
     * @throws SQLException
     */
    public Connection getConnection() throws SQLException {
        ServerConnectionPool scp;
        // The snapshot is taken outside the lock.
        Service currentDbService = getServiceSnapshot();

        synchronized (this) {
            // A null snapshot keeps the existing pool, so a server missing from the locator does
            // not invalidate it.
            if (currentDbService != null && serviceHasChanged(currentDbService)) {
                // close current one and create new one to update the URL
                if (currentServerConnectionPool != null) {
                    // The old pool stops giving out connections, but connections already borrowed
                    // from it stay usable until released.
                    currentServerConnectionPool.invalidate();
                    // Nothing is recorded until the new pool is built, so a failed build is tried
                    // again on the next call.
                    currentServerConnectionPool = null;
                    currentServerAddress = null;
                }

                currentServerConnectionPool = new ServerConnectionPool(currentDbService.getAddress(), schema,
                        getDbPropertiesOnly(currentDbService.getCustomProperties()), poolName);
                currentServerAddress = currentDbService.getAddress();
                currentServerProperties = currentDbService.getCustomProperties();
            }

            scp = currentServerConnectionPool;
        }

        // Null until a matching service is found, or after close().
        if (scp == null) {
            throw new SQLException(String.format("Unable to locate appdb server '%s' in zookeeper", instanceId));
        }

        // Runs outside the lock. If scp is invalidated in the meantime, this throws SQLException.
        Connection connection = scp.getConnection();

        // Callers must hand the connection to releaseConnection rather than close it, or the
        // server pool's count never drops.
        connectionPools.put(connection, scp);

        return connection;
    }

    /**
     * Should be called when connections are no longer needed so connection pool information may be updated.
     *
     * @param connection Previously retrieved connection from this pool.
     * @throws SQLException
     */
    public void releaseConnection(Connection connection) throws SQLException {
        ServerConnectionPool scp = connectionPools.remove(connection);

        if (scp == null) {
            // Thrown for a connection not obtained here or already released.
            throw new SQLException("Unable to locate DB connection pool for a connection being released");
        }

        scp.closeConnection(connection);
    }

    /**
     * Closes all connection associated with this pool.
     */
    public void close() {
        // Borrowed connections stay usable. The server pool is destroyed when the last one is
        // released.
        synchronized (this) {
            if (currentServerConnectionPool != null) {
                currentServerConnectionPool.invalidate();
                currentServerConnectionPool = null;
            }
        }
    }
}
