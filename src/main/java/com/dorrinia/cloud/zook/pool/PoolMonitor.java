package com.dorrinia.cloud.zook.pool;

import com.mchange.v2.c3p0.PooledDataSource;
import com.mchange.v2.c3p0.management.DynamicPooledDataSourceManagerMBean;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a C3P0 connection pool to JMX for monitoring purposes.
 */
class PoolMonitor {

    private static final Logger logger = LoggerFactory.getLogger(PoolMonitor.class);
    private static final String SAMEPAGE_POOLED_DATA_SOURCE = "com.samepage.c3p0:type=PooledDataSource";
    private final MBeanServer mbs;
    private final String dsName;

    /**
     * <p>Creates new PoolMonitor object from given {@code dataSource} and register it in JMX as a MBean.</p>
     * <p>One instance of this class is created per one data source (ConnectionPool).</p>
     *
     * @param dataSource C3P0 connection pool
     * @throws IllegalArgumentException If provided DataSource is not from C3P0.
     */
    PoolMonitor(DataSource dataSource) {
        // The instanceof test also rejects a null data source.
        if (!(dataSource instanceof PooledDataSource)) {
            throw new IllegalArgumentException("Provided datasource is not from C3P0");
        }

        PooledDataSource pooledDs = (PooledDataSource) dataSource;

        dsName = pooledDs.getDataSourceName();
        mbs = ManagementFactory.getPlatformMBeanServer();

        // The MBean is not kept. Registration failure is only logged, and the pool still works
        // without monitoring.
        try {
            // It's strange but it's already write to JMX when it's initialized
            new DynamicPooledDataSourceManagerMBean(
                    pooledDs,
                    SAMEPAGE_POOLED_DATA_SOURCE,
                    mbs);
        } catch (Exception ex) {
            logger.warn(String.format("MBean registration for %s failed.", dsName), ex);
        }
    }

    void stop() {
        try {
            // This is the same name PoolRegistry reports as the JMX object: the PooledDataSource
            // type plus ",name=" and the data source name.
            ObjectName objectName = new ObjectName(SAMEPAGE_POOLED_DATA_SOURCE + ",name=" + dsName);

            // If registration failed, nothing is registered and stop does nothing. Unregister
            // failures are logged, not thrown.
            if (mbs.isRegistered(objectName)) {
                mbs.unregisterMBean(objectName);
            }
        } catch (MalformedObjectNameException ex) {
            logger.warn("Unable to unregister connection pool MBean", ex);
        } catch (InstanceNotFoundException ex) {
            logger.warn("Unable to unregister connection pool MBean", ex);
        } catch (MBeanRegistrationException ex) {
            logger.warn("Unable to unregister connection pool MBean", ex);
        }
    }
}
