/*
 * Holds the router and gateway settings used to configure a device through a soft access point, as
 * an object with final fields. Values are gathered in the nested Builder, which starts from
 * defaults or from an existing config, and build() copies them into a new instance. The
 * constructor turns a null password into "", so getPassword never returns null.
 */
package com.galdarix.uhome.usdk.api;

import java.util.List;

/**
 * 路由器softap配置设备时使用的配置对象
 */
public class uSDKSoftApConfigInfo {

    /**
     * 路由器的ssid
     */
    private final String ssid;
    /**
     * 路由器的密码
     */
    private final String password;

    /**
     * 配网超时
     */
    private final int timeout;

    /**
     * 路由器是否加密
     */
    private final boolean security;

    /**
     * 模块的uplusID列表
     */
    private final List<String> uplusIDList;

    /**
     * 定时器是否在后台有效 默认有效
     */
    private final boolean timerValidInBackground;

    /**
     * 主网关域名
     */
    private final String mainGatewayDomain;
    /**
     * 主网关端口
     */
    private final int mainGatewayPort;
    /**
     * 国家码
     */
    private final String country;

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private uSDKSoftApConfigInfo(Builder builder) {
        this.ssid = builder.ssid;
        // routerInfo can pass a null password; it becomes "" here.
        this.password = builder.password == null ? "" : builder.password;
        this.timeout = builder.timeout;
        this.security = builder.security;
        // The same List reference is kept, not a copy, so later changes made to that list through
        // the builder or by the caller are seen here.
        this.uplusIDList = builder.uplusIDList;
        this.timerValidInBackground = builder.timerValidInBackground;
        this.mainGatewayDomain = builder.mainGatewayDomain;
        this.mainGatewayPort = builder.mainGatewayPort;
        this.country = builder.country;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isSecurity() {
        return security;
    }

    public List<String> getUplusIDList() {
        return uplusIDList;
    }

    public boolean isTimerValidInBackground() {
        return timerValidInBackground;
    }

    public String getMainGatewayDomain() {
        return mainGatewayDomain;
    }

    public int getMainGatewayPort() {
        return mainGatewayPort;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        // The password is printed as **** so logs don't reveal it.
        return "uSDKSoftApConfigInfo{" +
                "ssid='" + ssid + '\'' +
                ", password='****" + '\'' +
                ", timeout=" + timeout +
                ", security=" + security +
                ", uplusIDList=" + uplusIDList +
                ", timerValidInBackground=" + timerValidInBackground +
                ", mainGatewayDomain='" + mainGatewayDomain + '\'' +
                ", mainGatewayPort=" + mainGatewayPort +
                ", country='" + country + '\'' +
                '}';
    }

    /**
     * 配置信息构造器
     */
    public final static class Builder {

        private String ssid;
        private String password;
        private int timeout;
        private boolean security;
        private List<String> uplusIDList;
        private boolean timerValidInBackground;
        private String mainGatewayDomain;
        private int mainGatewayPort;
        private String country;

        /**
         * Defaults: timeout 60, timer valid in background, no encryption, port 0, and null SSID,
         * ID list, gateway domain and country.
         */
        public Builder() {
            this.ssid = null;
            this.password = "";
            this.timeout = 60;
            this.security = false;
            this.uplusIDList = null;
            this.timerValidInBackground = true;
            this.mainGatewayDomain = null;
            this.mainGatewayPort = 0;
            this.country = null;
        }

        /**
         * Starts from an existing config so a caller can change a few values and build a new
         * instance.
         */
        public Builder(uSDKSoftApConfigInfo softApConfigInfo) {
            this.ssid = softApConfigInfo.ssid;
            this.password = softApConfigInfo.password;
            this.timeout = softApConfigInfo.timeout;
            this.security = softApConfigInfo.security;
            this.uplusIDList = softApConfigInfo.uplusIDList;
            this.timerValidInBackground = softApConfigInfo.timerValidInBackground;
            this.mainGatewayDomain = softApConfigInfo.mainGatewayDomain;
            this.mainGatewayPort = softApConfigInfo.mainGatewayPort;
            this.country = softApConfigInfo.country;
        }

        /**
         * Sets both values together; passing null for the password is allowed and becomes "" on
         * build.
         */
        public Builder routerInfo(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
            return this;
        }

        /**
         * Domain and port are set as a pair; with no call the port stays 0 and the domain null.
         */
        public Builder mainGateway(String mainGatewayDomain, int mainGatewayPort) {
            this.mainGatewayDomain = mainGatewayDomain;
            this.mainGatewayPort = mainGatewayPort;
            return this;
        }

        public Builder configTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder timerValidInBackground(boolean timerValidInBackground) {
            this.timerValidInBackground = timerValidInBackground;
            return this;
        }

        public Builder security(boolean security) {
            this.security = security;
            return this;
        }

        public Builder uplusIDList(List<String> uplusIDList) {
            this.uplusIDList = uplusIDList;
            return this;
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        @Deprecated
        public uSDKSoftApConfigInfo builder() {
            return new uSDKSoftApConfigInfo(this);
        }

        /**
         * Each call builds a new instance, so one builder can produce several configs.
         */
        public uSDKSoftApConfigInfo build() {
            return new uSDKSoftApConfigInfo(this);
        }
    }
}
