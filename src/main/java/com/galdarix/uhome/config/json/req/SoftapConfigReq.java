/*
 * JSON request wrapped under softap_config_req that carries the whole SoftAP configuration to the
 * device: router credentials, main and assistant gateway addresses, country, DHCP mode, address
 * settings, device password and room name. Every field is a plain setter with no checks, and its
 * answer is read as a BasicResp once ConfigProtocol.registerSoftAP has run.
 */
package com.galdarix.uhome.config.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Sends the router's SSID and password and the gateway domains to the device over its AP.
 */
public class SoftapConfigReq extends BasicReq {
    @JsonField(name = "typeId")
    private String typeId;
    /**
     * apSsid and apPassword go out under the keys ssid and password, while the field named
     * password below goes out as devPassword; swapping the two password setters would send the
     * router password as the device password.
     */
    @JsonField(name = "ssid")
    private String apSsid;
    @JsonField(name = "password")
    private String apPassword;
    @JsonField(name = "security")
    private int security;
    @JsonField(name = "mainDomain")
    private String mainDomain;
    /**
     * Nothing here checks the port range; a port left unset in DeviceConfigInfo reads as 0.
     */
    @JsonField(name = "mainDomainPort")
    private int mainDomainPort;
    @JsonField(name = "country")
    private String country;
    /**
     * The same traceId key is used by SoftapAplistGetReq and SmartLinkErrInfoGetReq.
     */
    @JsonField(name = "traceId")
    private String traceId;
    /**
     * A String here while DeviceConfigInfo keeps the mode as the DhcpType enum, so the value has
     * to be turned into text before it is set.
     */
    @JsonField(name = "dhcpType")
    private String dhcpType;
    @JsonField(name = "assistantDomain")
    private String assistantDomain;
    @JsonField(name = "assistantDomainPort")
    private int assistantDomainPort;
    /**
     * ip, mask, gateway and dns are separate string keys; nothing in this class ties them to the
     * dhcpType value.
     */
    @JsonField(name = "ip")
    private String ip;
    @JsonField(name = "mask")
    private String mask;
    @JsonField(name = "gateway")
    private String gateway;
    @JsonField(name = "dns")
    private String dns;
    @JsonField(name = "devPassword")
    private String password;
    /**
     * Sent under roomName, the same key the device uses in its SoftapAplistGetResp.
     */
    @JsonField(name = "roomName")
    private String roomName;

    @Override
    public String buildJson() {
        return new JsonObject().put("softap_config_req", JsonConverter.toJson(this)).toJsonString();
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getApSsid() {
        return apSsid;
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

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getDhcpType() {
        return dhcpType;
    }

    public void setDhcpType(String dhcpType) {
        this.dhcpType = dhcpType;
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

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }
}
