/*
 * Keeps the session as separate volatile fields. Each write is seen by every thread, but no lock
 * spans fields, so a reader may see one field updated before another. Every field starts null, and
 * setters store values as given, with no checks.
 */
package com.galdarix.uhome.base.service;

import android.content.Context;

/**
 * The SDK's session: the application context, client id, app id and key (uSDKManager.init), the
 * user's token and the current trace id.
 */
public class ServiceContext {
    private volatile Context context;
    private volatile String clientId;
    private volatile String appId;
    private volatile String appKey;
    private volatile String token;
    private volatile String traceId;

    public static ServiceContext getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ServiceContext instance = new ServiceContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * SystemMonitor starts watching only once this is set, and reads it again when Wi-Fi goes
     * down.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getToken() {
        return token;
    }

    /**
     * SDKRuntime.setToken writes here, and getToken reads here.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
