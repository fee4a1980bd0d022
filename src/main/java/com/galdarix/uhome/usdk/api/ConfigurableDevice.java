package com.galdarix.uhome.usdk.api;

/**
 * A device waiting for configuration that the wired scan found, as the app sees it.
 */
public class ConfigurableDevice {
    private final com.galdarix.uhome.search.device.ConfigurableDevice device;

    public ConfigurableDevice(com.galdarix.uhome.search.device.ConfigurableDevice device) {
        this.device = device;
    }

    public String getDeviceId() {
        return device.getDevId();
    }

    public String getSsid() {
        return device.getSsid();
    }

    public String getConfigType() {
        return device.getConfigType();
    }

    public boolean isSupportNoPwdConfig() {
        return device.isSupportNoPwdConfig();
    }

    @Override
    public String toString() {
        return device.toString();
    }
}
