package com.dorrinia.cloud.zook.pool;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.dorrinia.cloud.zoolib.ServiceLocator;

import java.sql.SQLException;

/**
 * Factory class for connection pools.
 */
public class ConnectionPoolFactory {

    public static final String WORKSPACE_MASTER = "workspace_master";

    /**
     * Only static factory methods are used; the class is never instantiated.
     */
    private ConnectionPoolFactory() {
    }

    /**
     * Creates ZookAwareConnectionPool to SAMEPAGE database.
     * @param serviceLocator ServiceLocator used to find other servers
     * @param schemaName Name of the schema in database to connect to
     * @return ZookAwareConnectionPool object
     * @throws SQLException On error
     */
    public static ZookAwareConnectionPool createServiceConnectionPool(ServiceLocator serviceLocator, String schemaName)
            throws SQLException {
        // Empty names are rejected as well as null, both with IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(schemaName), "Schema name could not be null!");

        // A null instance ID makes the pool follow the service locator's current service instead
        // of searching by "instance.id".
        return new ZookAwareConnectionPool(serviceLocator, null, schemaName);
    }

    /**
     * Creates ZookAwareConnectionPool to workspace on an AppDB server instance with default {@code workspace_master} schema name.
     * @param serviceLocator ServiceLocator used to find AppDB server instance.
     * @param instanceId ID of instance to connect to, must not be null
     * @return ZookAwareConnectionPool object
     * @throws SQLException On error
     */
    public static ZookAwareConnectionPool createAppDbConnectionPool(ServiceLocator serviceLocator, String instanceId)
            throws SQLException {
        return createAppDbConnectionPool(serviceLocator, instanceId, WORKSPACE_MASTER);
    }

    /**
     * Creates ZookAwareConnectionPool to workspace on an AppDB server instance.
     * @param serviceLocator ServiceLocator used to find AppDB server instance.
     * @param instanceId ID of instance to connect to, must not be null
     * @param defaultSchemaName Schema name of a default workspace on AppDb like 'workspace_master'
     * @return ZookAwareConnectionPool object
     * @throws SQLException On error
     */
    public static ZookAwareConnectionPool createAppDbConnectionPool(ServiceLocator serviceLocator, String instanceId,
                                                                    String defaultSchemaName) throws SQLException {
        // Both arguments are checked before any pool is built. Null or empty values throw
        // IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(instanceId), "Instance ID could not be null!");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(defaultSchemaName), "Default schema name could not be null!");

        return new ZookAwareConnectionPool(serviceLocator, instanceId, defaultSchemaName);
    }

}
