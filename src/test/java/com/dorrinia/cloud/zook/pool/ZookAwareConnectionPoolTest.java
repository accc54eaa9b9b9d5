/*
 * Checks against a live MariaDB how the factory's pools choose a service, hand out and take back
 * connections, and tear down their server pools. Each test fills the locator with services, builds
 * a pool, borrows and releases connections, and then looks at query results, at how many c3p0
 * pools the C3P0Registry holds under a name such as switch/workspace_master, or at the JMX MBeans.
 * Tests that need their own server pools use distinct instance ids (switch, await, jmx, mbean), so
 * their pool names do not clash.
 */
package com.dorrinia.cloud.zook.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.ServiceLocator;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Runs against the MariaDB that scripts/start-mariadb.sh starts on this machine.
 */
class ZookAwareConnectionPoolTest {

    /**
     * JUnit Jupiter makes a new test instance per test method by default, so each test starts with
     * an empty locator.
     */
    private final ServiceLocator locator = new ServiceLocator();
    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    /**
     * Every service carries the zook credentials the pools log in with; a null instanceId leaves
     * instance.id unset, as for the SAMEPAGE service.
     */
    private static Service service(String address, String instanceId) {
        Properties properties = new Properties();
        properties.setProperty("db.user", "zook");
        properties.setProperty("db.password", "zook");
        if (instanceId != null) {
            properties.setProperty("instance.id", instanceId);
        }
        return new Service(address, properties);
    }

    /**
     * Returns the first column of the first row, so callers pass queries that yield one value.
     */
    private static String query(Connection connection, String sql) throws SQLException {
        try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * Release and close sit in finally, so the pool is closed even when the query throws.
     */
    private static String schemaOfClosedPool(ZookAwareConnectionPool pool) throws SQLException {
        Connection connection = pool.getConnection();
        try {
            return query(connection, "select database()");
        } finally {
            pool.releaseConnection(connection);
            pool.close();
        }
    }

    /**
     * A count of 0 means no c3p0 pool of that name is left in the registry; 2 means an old and a
     * new server pool exist side by side.
     */
    private static long serverPoolCount(String poolName) {
        return C3P0Registry.allPooledDataSources().stream()
                .filter(ds -> poolName.equals(((PooledDataSource) ds).getDataSourceName())).count();
    }

    @Test
    void servicePoolFollowsCurrentServiceAndRefusesNoSchema() throws SQLException {
        locator.setServices(service("127.0.0.1", null), service("localhost", "a1"));

        assertEquals("samepage",
                schemaOfClosedPool(ConnectionPoolFactory.createServiceConnectionPool(locator, "samepage")));
        // A null or empty schema name is refused when the pool is built, before any connection is
        // tried.
        assertThrows(IllegalArgumentException.class, () -> ConnectionPoolFactory.createServiceConnectionPool(locator, null));
        assertThrows(IllegalArgumentException.class, () -> ConnectionPoolFactory.createServiceConnectionPool(locator, ""));
    }

    @Test
    void appDbPoolFindsInstanceIgnoringCaseAndRefusesMissingArguments() throws SQLException {
        // The AppDb-1 service is second and spelled in other letter case, yet the lookup by
        // appdb-1 must still find it.
        locator.setServices(service("localhost", null), service("127.0.0.1", "AppDb-1"));

        assertEquals("workspace_master",
                schemaOfClosedPool(ConnectionPoolFactory.createAppDbConnectionPool(locator, "appdb-1")));
        // No service has instance appdb-2; building the pool still succeeds and the failure only
        // surfaces at getConnection.
        assertThrows(SQLException.class,
                () -> ConnectionPoolFactory.createAppDbConnectionPool(locator, "appdb-2", "samepage").getConnection());
        // Null or empty instance ids and schema names fail at creation with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ConnectionPoolFactory.createAppDbConnectionPool(locator, null));
        assertThrows(IllegalArgumentException.class, () -> ConnectionPoolFactory.createAppDbConnectionPool(locator, ""));
        assertThrows(IllegalArgumentException.class,
                () -> ConnectionPoolFactory.createAppDbConnectionPool(locator, "appdb-1", null));
        assertThrows(IllegalArgumentException.class,
                () -> ConnectionPoolFactory.createAppDbConnectionPool(locator, "appdb-1", ""));
    }

    @Test
    void borrowedConnectionHasDbPropertiesAndAutocommitOff() throws SQLException {
        locator.setServices(service("127.0.0.1", null));
        ZookAwareConnectionPool pool = ConnectionPoolFactory.createServiceConnectionPool(locator, "samepage");
        Connection connection = pool.getConnection();

        // current_user() returns user@host, so the zook@ prefix shows the pool logged in with
        // db.user.
        assertTrue(query(connection, "select current_user()").startsWith("zook@"));
        assertFalse(connection.getAutoCommit());
        pool.releaseConnection(connection);
        pool.close();
    }

    @Test
    void serverSwitchBuildsNewServerPoolAndDestroysOldOneWithItsLastConnection() throws SQLException {
        locator.setServices(service("127.0.0.1", "switch"));
        ZookAwareConnectionPool pool = ConnectionPoolFactory.createAppDbConnectionPool(locator, "switch");
        Connection before = pool.getConnection();
        locator.setServices(service("localhost", "switch"));
        Connection after = pool.getConnection();

        assertEquals(2, serverPoolCount("switch/workspace_master"));
        assertEquals("1", query(before, "select 1"));
        pool.releaseConnection(before);
        assertEquals(1, serverPoolCount("switch/workspace_master"));
        assertEquals("1", query(after, "select 1"));
        pool.releaseConnection(after);
        pool.close();
        assertEquals(0, serverPoolCount("switch/workspace_master"));
    }

    @Test
    void releasingTwiceFails() throws SQLException {
        locator.setServices(service("127.0.0.1", null));
        ZookAwareConnectionPool pool = ConnectionPoolFactory.createServiceConnectionPool(locator, "samepage");
        Connection connection = pool.getConnection();
        pool.releaseConnection(connection);

        // A connection already released counts as unknown, so the second release throws
        // SQLException.
        assertThrows(SQLException.class, () -> pool.releaseConnection(connection));
        pool.close();
    }

    @Test
    void closedPoolGivesNoConnectionButBorrowedOneWorksUntilReleased() throws SQLException {
        locator.setServices(service("127.0.0.1", null));
        ZookAwareConnectionPool pool = ConnectionPoolFactory.createServiceConnectionPool(locator, "samepage");
        Connection connection = pool.getConnection();
        // Closing with a connection still out refuses new checkouts, but the borrowed one keeps
        // working; releasing it then destroys the server pool, so the count drops to 0.
        pool.close();

        assertThrows(SQLException.class, pool::getConnection);
        assertEquals("1", query(connection, "select 1"));
        pool.releaseConnection(connection);
        assertEquals(0, serverPoolCount("samepage"));
    }

    @Test
    void closeWhileAConnectionIsAwaitedKeepsServerPoolForIt() throws Exception {
        locator.setServices(service("127.0.0.1", "await"));
        ZookAwareConnectionPool pool = ConnectionPoolFactory.createAppDbConnectionPool(locator, "await");
        // One borrow and release makes the server pool exist, so it can be fetched from the
        // registry by name.
        pool.releaseConnection(pool.getConnection());
        PooledDataSource ds = C3P0Registry.pooledDataSourceByName("await/workspace_master");
        // Taking all 20 connections past the count makes the next getConnection wait.
        Connection taken = ds.getConnection();
        // With taken, these 19 checkouts, made on the c3p0 pool directly, hold 20 connections in
        // total.
        for (int i = 1; i < 20; i++) {
            ds.getConnection();
        }
        // Supplier cannot throw checked exceptions, so the SQLException is wrapped in
        // CompletionException.
        CompletableFuture<Connection> awaited = CompletableFuture.supplyAsync(() -> {
            try {
                return pool.getConnection();
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        });
        // Polling until c3p0 reports a waiting thread makes sure close below runs while the
        // checkout is pending, not before it starts.
        while (ds.getNumThreadsAwaitingCheckoutDefaultUser() == 0) {
            Thread.sleep(10);
        }

        // Closing taken returns one connection to the server pool, which lets the awaited checkout
        // finish; get waits at most 10 seconds for it.
        pool.close();
        taken.close();
        Connection connection = awaited.get(10, TimeUnit.SECONDS);
        assertEquals("1", query(connection, "select 1"));
        pool.releaseConnection(connection);
        assertEquals(0, serverPoolCount("await/workspace_master"));
    }

    @Test
    void poolNamesGiveDiscoveryJson() throws Exception {
        locator.setServices(service("127.0.0.1", "jmx"));
        ZookAwareConnectionPool pool = ConnectionPoolFactory.createAppDbConnectionPool(locator, "jmx");
        // The borrow and release brings jmx/workspace_master into being, so it is listed in
        // PoolNames.
        pool.releaseConnection(pool.getConnection());

        String poolNames = (String) mbs.getAttribute(new ObjectName("com.samepage.c3p0:type=PooledDataSourceRegistry"),
                "PoolNames");
        // The JSON holds a data array in which each pool gives {#NAME}, {#JMXOBJ} and {#TYPE}.
        assertTrue(poolNames.startsWith("{\"data\": [{"));
        assertTrue(poolNames.contains("{\"{#NAME}\": \"jmx/workspace_master\","
                + "\"{#JMXOBJ}\": \"com.samepage.c3p0:type=PooledDataSource,name=jmx/workspace_master\","
                + "\"{#TYPE}\": \"PooledDataSource\"}"));
        pool.close();
    }

    @Test
    void serverPoolMBeanStandsWhileActive() throws Exception {
        // The MBean name is built only from the pool name, so the old and the new server pool
        // share this one ObjectName.
        ObjectName name = new ObjectName("com.samepage.c3p0:type=PooledDataSource,name=mbean/workspace_master");
        locator.setServices(service("127.0.0.1", "mbean"));
        ZookAwareConnectionPool pool = ConnectionPoolFactory.createAppDbConnectionPool(locator, "mbean");
        pool.releaseConnection(pool.getConnection());

        Object oldPool = mbs.getAttribute(name, "identityToken");
        locator.setServices(service("localhost", "mbean"));
        pool.releaseConnection(pool.getConnection());
        Object newPool = mbs.getAttribute(name, "identityToken");
        // Different identityTokens show the name now points to the new localhost server pool.
        assertFalse(oldPool.equals(newPool));
        pool.close();
        // Closing the pool unregisters the MBean, since no connection is still borrowed.
        assertFalse(mbs.isRegistered(name));
    }
}
