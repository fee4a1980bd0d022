package com.galdarix.uhome.base.api;

/**
 * What the SDK is built as: platform, app name, version and release date, and whether the phone
 * may act as a smart device (this SDK is built with its smart side, com.galdarix.uhome.smart).
 */
public class PlatformConfig {
    private int platform;
    private String appName = "";
    private String version = "";
    private String releaseDate = "";
    private boolean smartEnabled = true;

    public static PlatformConfig getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final PlatformConfig instance = new PlatformConfig();
    }

    public void init(int platform, String appName, String version, String releaseDate) {
        this.platform = platform;
        this.appName = appName;
        this.version = version;
        this.releaseDate = releaseDate;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersion() {
        return version;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public boolean isSmartEnabled() {
        return smartEnabled;
    }
}
