/*
 * Wraps one DeviceConfigInfo without copying it: every getter reads from it and every setter
 * writes into it. The router settings the app sets here therefore reach whoever later takes the
 * object from getDeviceConfigInfo.
 */
package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.config.entity.DeviceConfigInfo;

/**
 * A device's SoftAP info as the app sees it, and the router settings to send it.
 */
public class uSDKDeviceConfigInfo {
    private final DeviceConfigInfo info;

    public uSDKDeviceConfigInfo(DeviceConfigInfo info) {
        this.info = info;
    }

    /**
     * Returns the wrapped object itself, with every change made through this wrapper's setters.
     */
    public DeviceConfigInfo getDeviceConfigInfo() {
        return info;
    }

    public String getMac() {
        return info.getMac();
    }

    public String getTypeIdentifier() {
        return info.getTypeId();
    }

    public String getApSsid() {
        return info.getApSsid();
    }

    /**
     * Writes the same field that getApSsid reads.
     */
    public void setApSid(String ssid) {
        info.setApSsid(ssid);
    }

    /**
     * The password can be set here but not read back through this class.
     */
    public void setApPassword(String password) {
        info.setApPassword(password);
    }

    public String getMainGatewayDomain() {
        return info.getMainDomain();
    }

    public void setMainGatewayDomain(String domain) {
        info.setMainDomain(domain);
    }

    public int getMainGatewayPort() {
        return info.getMainDomainPort();
    }

    public void setMainGatewayPort(int port) {
        info.setMainDomainPort(port);
    }

    public String getCountry() {
        return info.getCountry();
    }

    public void setCountry(String country) {
        info.setCountry(country);
    }

    @Override
    public String toString() {
        return "uSDKDeviceConfigInfo{" + info + "}";
    }
}
