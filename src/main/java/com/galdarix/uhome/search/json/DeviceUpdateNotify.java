/*
 * Carries the fields of one device_update_notify package, each filled from the JSON key named in
 * its @JsonField. getNotifyHandler routes the parsed package to DeviceChangeNotifier, which turns
 * it into a DeviceInfo through toDeviceInfo.
 */
package com.galdarix.uhome.search.json;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.api.DeviceInfo;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.search.notify.DeviceChangeNotifier;

/**
 * The native search's report of a device seen on the local network, or seen again with new info.
 */
public class DeviceUpdateNotify extends BasicNotify {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "uplusId")
    private String uplusId;
    @JsonField(name = "ip")
    private String ip;
    @JsonField(name = "port")
    private int port;
    @JsonField(name = "sessionId")
    private int sessionId;
    @JsonField(name = "securityVer")
    private int securityVer;
    @JsonField(name = "busy")
    private boolean busy;

    @Override
    protected NotifyHandler getNotifyHandler() {
        return DeviceChangeNotifier.getInstance();
    }

    /**
     * Builds a new DeviceInfo on every call, keyed by devId and uplusId. It then copies the
     * address, session and busy flag; securityVer goes to setSecurityVersion.
     */
    public DeviceInfo toDeviceInfo() {
        DeviceInfo info = new DeviceInfo(devId, uplusId);
        info.setIp(ip);
        info.setPort(port);
        info.setSessionId(sessionId);
        info.setSecurityVersion(securityVer);
        info.setBusy(busy);
        return info;
    }
}
