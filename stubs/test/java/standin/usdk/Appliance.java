/*
 * Part of the native-core stand-in (see NativeCore): the simulated appliance, kept in memory.
 */
package standin.usdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An appliance: its device id, type id, attributes, alarms, and whether it has joined the home
 * network. Until it has, it waits for a configuration: its own AP (softApSsid) is up, and the
 * router sees it under scanName. On the network it is also online at the cloud, answers control
 * (DeviceControl) after its reply delay, gives its bind info once it has a gateway, and reports
 * its link quality.
 */
public final class Appliance {
    public final String id;
    public final String typeId;
    public final String softApSsid;
    public final String scanName;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private volatile boolean onNetwork;
    private volatile String gatewayDomain;
    private volatile int gatewayPort;
    private volatile int smartLinkError;
    private final Map<String, String> alarms = new LinkedHashMap<String, String>();
    private volatile String authDeviceToken = "";
    private volatile long replyDelayMs;
    private volatile int netLevel = 3;
    private volatile int netSignal = -52;

    Appliance(String id, String typeId, String softApSsid, String scanName) {
        this.id = id;
        this.typeId = typeId;
        this.softApSsid = softApSsid;
        this.scanName = scanName;
        attributes.put("onOffStatus", "false");
        attributes.put("washMode", "standard");
    }

    public synchronized Map<String, String> getAttributes() {
        return new LinkedHashMap<String, String>(attributes);
    }

    /** Sets an attribute (as its panel would); the devices connected to it are told. */
    public void setAttribute(String name, String value) {
        synchronized (this) {
            attributes.put(name, value);
        }
        DeviceControl.attributesChanged(this, NativeCore.obj(name, value));
    }

    public synchronized Map<String, String> getAlarms() {
        return new LinkedHashMap<String, String>(alarms);
    }

    /** Raises an alarm (or, with a null value, clears them all); the connected devices are told. */
    public void alarm(String name, String value) {
        synchronized (this) {
            if (value == null) {
                alarms.clear();
            } else {
                alarms.put(name, value);
            }
        }
        DeviceControl.alarmsChanged(this);
    }

    /** The device token that the last authorization wrote to it ("" none). */
    public String getAuthDeviceToken() {
        return authDeviceToken;
    }

    void setAuthDeviceToken(String token) {
        authDeviceToken = token;
    }

    /** How long it takes to answer a control request. */
    public void setReplyDelay(long ms) {
        replyDelayMs = ms;
    }

    long getReplyDelay() {
        return replyDelayMs;
    }

    /** Its bind info for a user's token: what the cloud takes as proof of having it at hand. */
    public String bindInfo(String token) {
        return id + ":" + Integer.toHexString((id + "/" + token).hashCode());
    }

    public void setNetQuality(int level, int signal) {
        netLevel = level;
        netSignal = signal;
    }

    int getNetLevel() {
        return netLevel;
    }

    int getNetSignal() {
        return netSignal;
    }

    /** Streams data of one of its resources to the subscribers at the cloud's relay. */
    public void sendResource(String name, byte[] data) {
        GatewayCloud.relay(id, name, data);
    }

    public boolean isOnNetwork() {
        return onNetwork;
    }

    /** Joins (or leaves) the home network; a running search reports it. */
    public void setOnNetwork(boolean onNetwork) {
        this.onNetwork = onNetwork;
        NativeCore.reportAppliance(this);
        DeviceControl.reachabilityChanged(this);
    }

    /** The gateway that the last SoftAP configuration (or setting) gave it, null none. */
    public String getGatewayDomain() {
        return gatewayDomain;
    }

    public int getGatewayPort() {
        return gatewayPort;
    }

    public void setGateway(String domain, int port) {
        gatewayDomain = domain;
        gatewayPort = port;
    }

    /** Why its last SmartLink configuration failed: 0 none, 1 no such router, 2 wrong password. */
    public int getSmartLinkError() {
        return smartLinkError;
    }

    void setSmartLinkError(int error) {
        smartLinkError = error;
    }
}
