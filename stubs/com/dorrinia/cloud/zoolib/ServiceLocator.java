/*
 * Stand-in for ServiceLocator of the maker's ZooKeeper service-discovery library, which no
 * registry serves: instead of watching ZooKeeper, it is told which services it sees now.
 */
package com.dorrinia.cloud.zoolib;

import java.util.List;

public class ServiceLocator {

    private volatile List<Service> services = List.of();

    /**
     * Sets the services the locator sees now; the first one is the current service.
     */
    public void setServices(Service... services) {
        this.services = List.of(services);
    }

    /**
     * @return the current service, or null when there is none
     */
    public Service getServiceSnapshot() {
        List<Service> snapshot = services;
        return snapshot.isEmpty() ? null : snapshot.get(0);
    }

    public List<Service> getAllServicesSnapshot() {
        return services;
    }
}
