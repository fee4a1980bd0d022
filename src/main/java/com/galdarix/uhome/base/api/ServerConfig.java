/*
 * Stores the profile service address that ProfileManager.getProfileUrl reads; it is empty until
 * set.
 */
package com.galdarix.uhome.base.api;

import android.text.TextUtils;

/**
 * Server addresses the app may set: the device-profile service.
 */
public class ServerConfig {
    private volatile String profileServiceUrl = "";

    public static ServerConfig getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ServerConfig instance = new ServerConfig();
    }

    /**
     * Null or empty is refused and keeps the previous address; any other string is stored as
     * given.
     */
    public ErrorConst setProfileServiceUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return ErrorConst.ERR_USDK_INVALID_PARAM;
        }
        profileServiceUrl = url;
        return ErrorConst.RET_USDK_OK;
    }

    public String getProfileServiceUrl() {
        return profileServiceUrl;
    }
}
