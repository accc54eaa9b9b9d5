/*
 * Stand-in for Service of the maker's ZooKeeper service-discovery library, which no registry
 * serves: one located service, with its address and custom properties.
 */
package com.dorrinia.cloud.zoolib;

import java.util.Objects;
import java.util.Properties;

public class Service {

    private final String address;
    private final Properties customProperties;

    public Service(String address, Properties customProperties) {
        this.address = address;
        this.customProperties = customProperties;
    }

    public String getAddress() {
        return address;
    }

    public Properties getCustomProperties() {
        return customProperties;
    }

    public boolean addressEquals(String otherAddress) {
        return Objects.equals(address, otherAddress);
    }

    public boolean customPropertiesEquals(Properties otherProperties) {
        return Objects.equals(customProperties, otherProperties);
    }
}
