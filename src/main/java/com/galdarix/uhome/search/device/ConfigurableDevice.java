/*
 * Holds one device awaiting configuration. Most fields are fixed when it is built, while the
 * config type, the password-free flag and the devId can be changed later through setters. equals
 * and hashCode are not overridden, so two instances with the same id are still different objects
 * to a map or list.
 */
package com.galdarix.uhome.search.device;

/**
 * A device waiting for configuration that the router sees on its soft AP.
 */
public class ConfigurableDevice {
    private final String manufacturer;
    private final String deviceTypeAb;
    private final String devIdSuffix;
    private final String version;
    /**
     * Only these three fields are not final. Each has a setter, so any holder of the same instance
     * sees a later change to them.
     */
    private String configType;
    private final String ssid;
    private final String id;
    private boolean supportNoPwdConfig;
    private String devId;

    public ConfigurableDevice(String manufacturer, String deviceTypeAb, String devIdSuffix, String version,
                              String configType, String ssid, String id, boolean supportNoPwdConfig, String devId) {
        this.manufacturer = manufacturer;
        this.deviceTypeAb = deviceTypeAb;
        this.devIdSuffix = devIdSuffix;
        this.version = version;
        this.configType = configType;
        this.ssid = ssid;
        this.id = id;
        this.supportNoPwdConfig = supportNoPwdConfig;
        this.devId = devId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getVersion() {
        return version;
    }

    public String getSsid() {
        return ssid;
    }

    public String getId() {
        return id;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public boolean isSupportNoPwdConfig() {
        return supportNoPwdConfig;
    }

    public void setSupportNoPwdConfig(boolean supportNoPwdConfig) {
        this.supportNoPwdConfig = supportNoPwdConfig;
    }

    /**
     * The log form names only id, devId, ssid, configType and the password-free flag.
     * Manufacturer, deviceTypeAb, devIdSuffix and version are left out.
     */
    @Override
    public String toString() {
        return "ConfigurableDevice{id=" + id + ", devId=" + devId + ", ssid=" + ssid + ", configType=" + configType
                + ", supportNoPwdConfig=" + supportNoPwdConfig + "}";
    }
}
