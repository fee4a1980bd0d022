/*
 * Holds one SoftAP configuration in two halves: setDeviceInfo fills the device-reported half in
 * one call, and the router and gateway half is filled field by field through the setters.
 * getDeviceId returns the MAC and getSsid returns the router SSID, so each is only another name
 * for a stored field. No value is checked or copied, so the caller's lists and strings are the
 * ones kept.
 */
package com.galdarix.uhome.config.entity;

import java.util.ArrayList;

/**
 * A SoftAP configuration: what the device reports over its AP (protocol version, type id, MAC,
 * IP, room, access points) and the router settings to send it.
 */
public class DeviceConfigInfo {

    /** How the device gets its address on the router's network. */
    public enum DhcpType {
        DHCP, STATIC
    }

    private String eProtocolVer;
    private String typeId;
    private String mac;
    private String ip;
    private String roomName;
    /**
     * Starts as an empty list so getApList has a value before setDeviceInfo runs; setDeviceInfo
     * replaces the reference, so a null argument makes getApList return null.
     */
    private ArrayList<AccessPoint> apList = new ArrayList<AccessPoint>();
    private String apSsid;
    private String apPassword;
    private String mainDomain;
    /**
     * Stays 0 until setMainDomainPort is called, as does assistantDomainPort.
     */
    private int mainDomainPort;
    private String assistantDomain;
    private int assistantDomainPort;
    private String country;
    /**
     * Defaults to DHCP, so a configuration that never calls setDhcpType asks for an address by
     * DHCP.
     */
    private DhcpType dhcpType = DhcpType.DHCP;

    /**
     * Overwrites all six device-reported fields at once and keeps the passed list itself, so later
     * changes to that list show through getApList.
     */
    public void setDeviceInfo(String eProtocolVer, String typeId, String mac, String ip, String roomName,
                              ArrayList<AccessPoint> apList) {
        this.eProtocolVer = eProtocolVer;
        this.typeId = typeId;
        this.mac = mac;
        this.ip = ip;
        this.roomName = roomName;
        this.apList = apList;
    }

    public String getEProtocolVer() {
        return eProtocolVer;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getMac() {
        return mac;
    }

    /** The device's id: its MAC. */
    public String getDeviceId() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    public String getRoomName() {
        return roomName;
    }

    public ArrayList<AccessPoint> getApList() {
        return apList;
    }

    public String getApSsid() {
        return apSsid;
    }

    /** The router's SSID. */
    public String getSsid() {
        return getApSsid();
    }

    public void setApSsid(String apSsid) {
        this.apSsid = apSsid;
    }

    public String getApPassword() {
        return apPassword;
    }

    public void setApPassword(String apPassword) {
        this.apPassword = apPassword;
    }

    public String getMainDomain() {
        return mainDomain;
    }

    public void setMainDomain(String mainDomain) {
        this.mainDomain = mainDomain;
    }

    public int getMainDomainPort() {
        return mainDomainPort;
    }

    public void setMainDomainPort(int mainDomainPort) {
        this.mainDomainPort = mainDomainPort;
    }

    public String getAssistantDomain() {
        return assistantDomain;
    }

    public void setAssistantDomain(String assistantDomain) {
        this.assistantDomain = assistantDomain;
    }

    public int getAssistantDomainPort() {
        return assistantDomainPort;
    }

    public void setAssistantDomainPort(int assistantDomainPort) {
        this.assistantDomainPort = assistantDomainPort;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public DhcpType getDhcpType() {
        return dhcpType;
    }

    public void setDhcpType(DhcpType dhcpType) {
        this.dhcpType = dhcpType;
    }

    /** What the data-stream listener is told of a configuration: the router SSID sent. */
    public Object getDataStreamInfo() {
        // Returns the same value as getApSsid, and is null until setApSsid has been called.
        return apSsid;
    }

    @Override
    public String toString() {
        // Leaves out the password, domains, ports, country and access point list, printing only
        // type id, MAC, IP and router SSID.
        return "DeviceConfigInfo{typeId=" + typeId + ", mac=" + mac + ", ip=" + ip + ", apSsid=" + apSsid + "}";
    }
}
