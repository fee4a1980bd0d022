/*
 * A device record common to the pipes: a fixed device id, settable address and session values, and
 * the type id uplusId, from which DeviceTypeParser derives the device type, middle type, special
 * id and protocol on every call instead of caching them.
 */
package com.galdarix.uhome.base.api;

import com.galdarix.uhome.base.parser.DeviceTypeParser;

/**
 * A device as every pipe knows it: its id, type id (uplusId) and what that tells, its address,
 * and the session values the search reports (session id, security version, busy, software type).
 */
public class BaseDevice {
    /**
     * Final and set only by the constructors; getDeviceId and getDevId both return it.
     */
    private final String deviceId;
    private String uplusId;
    private String ip;
    private int port;
    private int sharedPort;
    private int sessionId;
    private int securityVersion;
    private boolean busy;
    private String softwareType;

    public BaseDevice(String deviceId, String ip, int port) {
        this.deviceId = deviceId;
        this.ip = ip;
        this.port = port;
    }

    /**
     * Leaves ip null and port 0 until the setters fill them.
     */
    public BaseDevice(String deviceId) {
        this(deviceId, null, 0);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDevId() {
        return deviceId;
    }

    public String getUplusId() {
        return uplusId;
    }

    public void setUplusId(String uplusId) {
        this.uplusId = uplusId;
    }

    /** The type id, as the profiles know it. */
    public String getTypeId() {
        // Profiles get "" instead of null while uplusId is unset.
        return uplusId == null ? "" : uplusId;
    }

    /**
     * Each of these four getters parses uplusId anew, so a setUplusId call changes their answers
     * at once.
     */
    public DeviceType getDeviceType() {
        return DeviceTypeParser.parse(uplusId).deviceType;
    }

    public int getMiddleType() {
        return DeviceTypeParser.parse(uplusId).middleType;
    }

    public String getSpecialId() {
        return DeviceTypeParser.parse(uplusId).specialId;
    }

    public AppProtocolType getAppProtocolType() {
        return DeviceTypeParser.parse(uplusId).appProtocolType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSharedPort() {
        return sharedPort;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSecurityVersion() {
        return securityVersion;
    }

    public void setSecurityVersion(int securityVersion) {
        this.securityVersion = securityVersion;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public String getSoftwareType() {
        return softwareType;
    }

    public void setSoftwareType(String softwareType) {
        this.softwareType = softwareType;
    }

    @Override
    public String toString() {
        // Lists the id, type id and address only; the session values are left out.
        return "deviceId=" + deviceId + ", uplusId=" + uplusId + ", ip=" + ip + ", port=" + port + ", ";
    }
}
