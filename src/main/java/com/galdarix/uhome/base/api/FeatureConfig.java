package com.galdarix.uhome.base.api;

/**
 * Feature switches read at run time.
 */
public class FeatureConfig {

    public static FeatureConfig getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final FeatureConfig instance = new FeatureConfig();
    }

    /**
     * The one smart-device switch, PlatformConfig's.
     */
    public boolean isSmartDeviceEnabled() {
        return PlatformConfig.getInstance().isSmartEnabled();
    }

    /**
     * Informational lines of the configuration flows are logged.
     */
    public boolean isLogSuppressed() {
        return false;
    }
}
