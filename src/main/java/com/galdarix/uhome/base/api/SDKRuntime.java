/*
 * Holds no state of its own. Each call reads from or forwards to another singleton: PlatformConfig
 * for the version and release date, LogService for the level, SystemMonitor for listeners, and
 * ServiceContext for the session.
 */
package com.galdarix.uhome.base.api;

import android.content.Context;

import com.galdarix.uhome.base.service.LogService;
import com.galdarix.uhome.base.service.ServiceContext;

/**
 * The running SDK as its parts see it: version, release date, log level, foreground and network
 * listeners, and the session that ServiceContext holds.
 */
public class SDKRuntime {

    public static SDKRuntime getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SDKRuntime instance = new SDKRuntime();
    }

    public String getVersion() {
        return PlatformConfig.getInstance().getVersion();
    }

    public String getReleaseDate() {
        return PlatformConfig.getInstance().getReleaseDate();
    }

    /**
     * For a value that is no level, LogService keeps the old level and returns an error id, which
     * is not passed back here.
     */
    public void setLogLevel(int level) {
        LogService.getInstance().setLogLevel(level);
    }

    /**
     * Monitoring starts on the first add made after ServiceContext has a context.
     */
    public void registerSystemListener(SystemListener listener) {
        SystemMonitor.getInstance().addListener(listener);
    }

    public void unregisterSystemListener(SystemListener listener) {
        SystemMonitor.getInstance().removeListener(listener);
    }

    public String getClientId() {
        return ServiceContext.getInstance().getClientId();
    }

    public Context getContext() {
        return ServiceContext.getInstance().getContext();
    }

    public String getToken() {
        return ServiceContext.getInstance().getToken();
    }

    public void setToken(String token) {
        ServiceContext.getInstance().setToken(token);
    }
}
