/*
 * Reports the version that PlatformConfig.init stored; both getters give the same string, which is
 * empty until init runs.
 */
package com.galdarix.uhome.base.api;

/**
 * The SDK version that trace reports carry.
 */
public class SdkInfo {

    public static SdkInfo getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SdkInfo instance = new SdkInfo();
    }

    public String getVersion() {
        return PlatformConfig.getInstance().getVersion();
    }

    public String getSdkVersion() {
        return getVersion();
    }
}
