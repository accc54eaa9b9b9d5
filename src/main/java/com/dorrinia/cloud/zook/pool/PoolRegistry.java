/*
 * Publishes, as the JMX attribute PoolNames, a JSON list of every C3P0 pooled data source in the
 * process. getPoolNames reads the names from the C3P0 registry, drops duplicates through a set,
 * and writes one object per name holding the name, a JMX object name and a fixed type.
 */
package com.dorrinia.cloud.zook.pool;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.impl.PoolBackedDataSourceBase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * MBean implementation to register available C3P0 connections pools (DataSources).
 */
public class PoolRegistry implements PoolRegistryMXBean {

    static final String POOL_REGISTRY_OBJECT_NAME = "com.samepage.c3p0:type=PooledDataSourceRegistry";

    @Override
    public String getPoolNames() {
        final Set<String> poolNames = new HashSet<>();

        for (Object ds : C3P0Registry.allPooledDataSources()) {
            // Assumes each registered data source extends PoolBackedDataSourceBase; any other kind
            // fails here with ClassCastException.
            final PoolBackedDataSourceBase pooledDs = (PoolBackedDataSourceBase) ds;
            poolNames.add(pooledDs.getDataSourceName());
        }

        final StringBuilder bldr = new StringBuilder();
        bldr.append("{\"data\": [");

        for (Iterator<String> it = poolNames.iterator(); it.hasNext();) {
            String poolName = it.next();

            bldr.append("{");
            bldr.append(String.format("\"{#NAME}\": \"%s\",", poolName));
            // The same object name that PoolMonitor.stop builds from the data source name.
            bldr.append(String.format("\"{#JMXOBJ}\": \"com.samepage.c3p0:type=PooledDataSource,name=%s\",", poolName));
            bldr.append("\"{#TYPE}\": \"PooledDataSource\"");
            bldr.append("}");

            // A comma goes only between entries, so with no pools the result is {"data": []}.
            if (it.hasNext()) {
                bldr.append(',');
            }
        }

        bldr.append("]}");

        return bldr.toString();
    }


}
