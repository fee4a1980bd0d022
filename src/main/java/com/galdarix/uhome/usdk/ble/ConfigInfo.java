/*
 * Carries the parameters for configuring a device: the searched device, a type, Wi-Fi SSID, BSSID
 * and password, a timeout, a trace node and a token. The values are copied once from a Builder,
 * and no setters exist afterwards. The builder's self-referencing type parameter lets subclass
 * builders chain the shared setters and still get their own type back. Nothing is validated here;
 * BleDeviceConfigurator checks the fields before use.
 */
package com.galdarix.uhome.usdk.ble;

import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.usdk.discovery.SearchedDevice;

public class ConfigInfo {
    /**
     * Protected so that subclasses can read it directly, as BleConfigInfo.getDeviceId does.
     */
    protected SearchedDevice device;
    private int type;
    private String ssid;
    private String bssid;
    /***
     * 如果无密码则为null或""
     */
    private String password;
    /**
     * BleDeviceConfigurator accepts only values from 30 to 120.
     */
    private int timeout;
    private TraceNode traceNode;
    private String token;

    protected ConfigInfo(Builder builder) {
        this.device = builder.device;
        this.type = builder.type;
        this.ssid = builder.ssid;
        this.bssid = builder.bssid;
        this.password = builder.password;
        this.timeout = builder.timeout;
        this.traceNode = builder.traceNode;
        this.token = builder.token;
    }

    public SearchedDevice getDevice() {
        return device;
    }

    public int getType() {
        return type;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getPassword() {
        return password;
    }

    public int getTimeout() {
        return timeout;
    }

    public TraceNode getTraceNode() {
        return traceNode;
    }

    public String getToken() {
        return token;
    }

    /**
     * B is the concrete builder type. Each setter casts this to B without a check, which works
     * only when the subclass names itself as B, as BleConfigInfo.Builder does. There is no build
     * method here: subclasses supply one that calls their protected constructor.
     */
    public static class Builder<B extends Builder<B>> {
        private SearchedDevice device;
        private int type;
        private String ssid;
        private String bssid;
        /***
         * 如果无密码则为null或""
         */
        private String password;
        private int timeout;
        private TraceNode traceNode;
        private String token;

        public B setDevice(SearchedDevice configurableDevice) {
            this.device = configurableDevice;
            return (B) this;
        }

        public B setType(int type) {
            this.type = type;
            return (B) this;
        }

        /**
         * Sets all three together. A null or empty password stands for an open network and passes
         * BLE validation.
         */
        public B setWifiCredentials(String ssid, String bssid, String password) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.password = password;
            return (B) this;
        }

        public B setTimeout(int timeout) {
            this.timeout = timeout;
            return (B) this;
        }

        public B setTraceNode(TraceNode csNode) {
            this.traceNode = csNode;
            return (B) this;
        }

        public B setToken(String token) {
            this.token = token;
            return (B) this;
        }
    }
}
