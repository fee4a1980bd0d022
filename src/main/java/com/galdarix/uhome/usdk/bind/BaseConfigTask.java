/*
 * Holds what a configuration-and-bind request needs: the ConfigInfo, an account token, a device
 * name and a timeout in seconds. It also declares the two steps each concrete task supplies.
 * BindManager.bindDevice calls startConfig first and later calls reportResult with the outcome.
 * Config failures report false; otherwise the value is the cloud bind result. The nested generic
 * builder collects device, Wi-Fi, timeout, trace node and account values, and a subclass builder
 * turns them into a ConfigInfo and a task.
 */
package com.galdarix.uhome.usdk.bind;

import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.usdk.ble.ConfigCallback;
import com.galdarix.uhome.usdk.ble.ConfigInfo;
import com.galdarix.uhome.usdk.ble.ConfigProgress;
import com.galdarix.uhome.usdk.ble.ConfigResult;
import com.galdarix.uhome.usdk.discovery.SearchedDevice;

/**
 * 抽象配网设备请求，封装了配网的共通信息
 */
public abstract class BaseConfigTask {

    /**
     * Protected so subclasses can hand it to their configurator in startConfig and reportResult.
     */
    protected ConfigInfo configInfo;

    private String token;

    private String name;

    /**
     * Seconds; BindManager multiplies it by 1000 to get the millisecond budget that starts when
     * configuration begins.
     */
    private int timeout;

    /**
     * 配网设备请求的构造器
     *
     * @param configInfo 配网设备请求描述信息。
     * @param token 帐号的token。
     * @param name 设备的名称。
     * @param timeout 绑定超时时间，单位： s。
     */
    BaseConfigTask(ConfigInfo configInfo, String token, String name, int timeout) {
        // The constructor is package-private, so only subclasses in this package can create tasks;
        // values are stored as given, with no null or range checks.
        this.configInfo = configInfo;
        this.token = token;
        this.name = name;
        this.timeout = timeout;
    }

    public ConfigInfo getConfigInfo() {
        return configInfo;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * BindManager calls this with false when configuration fails or returns no data, and with the
     * cloud bind outcome otherwise.
     */
    public abstract void reportResult(boolean result);

    /**
     * Implementations must end by calling callback.onResult, because that call drives BindManager
     * on to the bind step or the error path; nodes[0] holds the request trace node.
     */
    protected abstract void startConfig(TraceNode[] nodes, ConfigCallback<ConfigResult, ConfigProgress> callback);

    /**
     * Self-typed builder: B is the concrete subclass, so every setter returns B and a chain keeps
     * access to subclass setters such as setBleMac.
     */
    @SuppressWarnings("WeakerAccess")
    protected static class BaseBuilder<B extends BaseBuilder<B>> {

     /**
      * These fields are package-private so subclass builders in this package can read them in
      * build(); fields that are never set stay null, and timeout stays 0.
      */
     SearchedDevice configurableDevice;

        TraceNode csNode;

        String token;

        String name;

        String ssid;

       String bssid;

       String password;

       int timeout;

        public BaseBuilder() {
        }

        /**
         * 设置设备来源。
         *
         * @param searchedDevice 设备来源信息。
         * @return 构造器的引用。
         */
        @SuppressWarnings("unchecked")
        public B setDevice(SearchedDevice searchedDevice) {
            this.configurableDevice = searchedDevice;
            // This unchecked cast holds when a subclass declares itself as B, as in Builder
            // extends BaseBuilder<Builder>.
            return (B) this;
        }

        /**
         * 设置家庭网络信息。
         *
         * @param ssid SSID
         * @param bssid BSSID
         * @param password 密码
         * @return 构造器的引用。
         */
        @SuppressWarnings("unchecked")
        public B setWifi(String ssid, String bssid, String password) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.password = password;
            return (B) this;
        }

        /**
         * 设置超时时间。
         *
         * @param timeout 超时时间，单位：s。
         * @return 构造器的引用。
         */
        @SuppressWarnings("unchecked")
        public B setTimeout(int timeout) {
            this.timeout = timeout;
            return (B) this;
        }

        /**
         * 设置Trace Node。
         *
         * @param csNode Trace Node
         * @return 构造器的引用。
         */
        @SuppressWarnings("unchecked")
        public B setCsNode(TraceNode csNode) {
            this.csNode = csNode;
            return (B) this;
        }

        /**
         * 设置绑定的帐号信息。
         *
         * @param token 帐号的token。
         * @param name 设备的名称。
         * @return 构造器的引用。
         */
        @SuppressWarnings("unchecked")
        public B setAccount(String token, String name) {
            this.token = token;
            this.name = name;
            return (B) this;
        }

    }
}
