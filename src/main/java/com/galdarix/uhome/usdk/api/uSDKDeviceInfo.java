/*
 * Holds a device's identity for the app as a Serializable value. The constructors fill every
 * field, and afterwards only the device id and uplusId can change, through protected setters open
 * to this package and subclasses. softwareType and online stay fixed once built.
 */
package com.galdarix.uhome.usdk.api;

import java.io.Serializable;

/**
 * A device's identity as the app sees it: device id, type id (uplusId), software type and whether
 * it is online.
 */
public class uSDKDeviceInfo implements Serializable {
    /**
     * Serialized forms are read back only by a class with this same value.
     */
    private static final long serialVersionUID = 1L;
    private String deviceId;
    private String uplusId;
    private String softwareType;
    private boolean online;

    public uSDKDeviceInfo() {
    }

    /**
     * Leaves softwareType null.
     */
    public uSDKDeviceInfo(String deviceId, String uplusId, boolean online) {
        this(deviceId, uplusId, null, online);
    }

    public uSDKDeviceInfo(String deviceId, String uplusId, String softwareType, boolean online) {
        this.deviceId = deviceId;
        this.uplusId = uplusId;
        this.softwareType = softwareType;
        this.online = online;
    }

    public String getDeviceId() {
        return deviceId;
    }

    protected void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUplusId() {
        return uplusId;
    }

    protected void setUplusId(String uplusId) {
        this.uplusId = uplusId;
    }

    public String getSoftwareType() {
        return softwareType;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public String toString() {
        // E.g. "uSDKDeviceInfo{deviceId=d1, uplusId=u1, softwareType=null, online=true}" from the
        // three-argument constructor.
        return "uSDKDeviceInfo{deviceId=" + deviceId + ", uplusId=" + uplusId + ", softwareType=" + softwareType
                + ", online=" + online + "}";
    }
}
