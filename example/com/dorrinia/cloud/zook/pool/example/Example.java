/*
 * Opens two pooled connections to one MariaDB host and prints the schema each reaches, then reads
 * the pool list that the pools publish over JMX. Both services are handed straight to a locator:
 * the first one, with no instance.id, is the current service for the SAMEPAGE pool, and the AppDB
 * pool looks its service up by instance.id. Connections are released before their pools are
 * closed.
 */
package com.dorrinia.cloud.zook.pool.example;

import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.ServiceLocator;
import com.dorrinia.cloud.zook.pool.ConnectionPoolFactory;
import com.dorrinia.cloud.zook.pool.ZookAwareConnectionPool;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.management.ObjectName;

/**
 * Borrows a connection from a SAMEPAGE pool and from an AppDB pool, and shows the JMX discovery.
 * Settings (system properties): host, user, password; they default to what
 * scripts/start-mariadb.sh creates.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Defaults to the local address, where the scripted MariaDB listens; run with -Dhost=...
        // to reach another server.
        String host = System.getProperty("host", "127.0.0.1");
        Properties samepage = new Properties();
        samepage.setProperty("db.user", System.getProperty("user", "zook"));
        samepage.setProperty("db.password", System.getProperty("password", "zook"));
        Properties appDb = new Properties();
        // The AppDB service copies the same db.user and db.password, so both pools log in as one
        // user and differ only by instance.id.
        appDb.putAll(samepage);
        appDb.setProperty("instance.id", "appdb-1");

        // The locator would follow ZooKeeper; here it is told which services it sees.
        ServiceLocator locator = new ServiceLocator();
        // Order counts: getServiceSnapshot returns the first service, so this SAMEPAGE service is
        // the current one.
        locator.setServices(new Service(host, samepage), new Service(host, appDb));

        ZookAwareConnectionPool servicePool = ConnectionPoolFactory.createServiceConnectionPool(locator, "samepage");
        ZookAwareConnectionPool appDbPool = ConnectionPoolFactory.createAppDbConnectionPool(locator, "appdb-1");
        Connection serviceConnection = servicePool.getConnection();
        Connection appDbConnection = appDbPool.getConnection();

        System.out.println("SAMEPAGE pool reached schema " + currentSchema(serviceConnection));
        System.out.println("AppDB pool reached schema " + currentSchema(appDbConnection));
        // Reads the PoolNames attribute as a JSON text naming every registered pool.
        System.out.println("PoolNames: " + ManagementFactory.getPlatformMBeanServer().getAttribute(
                new ObjectName("com.samepage.c3p0:type=PooledDataSourceRegistry"), "PoolNames"));

        servicePool.releaseConnection(serviceConnection);
        appDbPool.releaseConnection(appDbConnection);
        servicePool.close();
        appDbPool.close();
    }

    /**
     * Returns the first column of the first row; for select database() that is the schema the
     * connection has selected.
     */
    private static String currentSchema(Connection connection) throws SQLException {
        try (ResultSet rs = connection.createStatement().executeQuery("select database()")) {
            rs.next();
            return rs.getString(1);
        }
    }
}
