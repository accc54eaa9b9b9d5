package com.dorrinia.cloud.zook.pool;

/**
 * Interface to obtain names and paths for DataSources (pools).
 */
public interface PoolRegistryMXBean {
    /**
     * Retrieves JSON structure which contains name and JMX object path to all data sources.
     *
     * @return JSON discovery string containing the names of data sources which can be queried for statistics.
     */
    String getPoolNames();
}
