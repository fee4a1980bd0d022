/*
 * Part of the native-core stand-in (see NativeCore): the simulated appliance, kept in memory.
 */
package standin.usdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An appliance: its device id, type id, attributes, and whether it has joined the home network.
 * Until it has, it waits for a configuration: its own AP (softApSsid) is up, and the router sees
 * it under scanName.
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

    Appliance(String id, String typeId, String softApSsid, String scanName) {
        this.id = id;
        this.typeId = typeId;
        this.softApSsid = softApSsid;
        this.scanName = scanName;
        attributes.put("onOffStatus", "false");
    }

    public synchronized Map<String, String> getAttributes() {
        return new LinkedHashMap<String, String>(attributes);
    }

    public synchronized void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public boolean isOnNetwork() {
        return onNetwork;
    }

    /** Joins (or leaves) the home network; a running search reports it. */
    public void setOnNetwork(boolean onNetwork) {
        this.onNetwork = onNetwork;
        NativeCore.reportAppliance(this);
    }

    /** The gateway that the last SoftAP configuration gave it. */
    public String getGatewayDomain() {
        return gatewayDomain;
    }

    public int getGatewayPort() {
        return gatewayPort;
    }

    void setGateway(String domain, int port) {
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
