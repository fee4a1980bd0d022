/*
 * Builds the device_bindinfo_req package for one device reached on the local network: its devId,
 * IPv4 address and port, a security setting, a token and the device's protocol type. buildJson
 * serializes all of these under a single key, and DeviceBindInfoResp holds a bind-info answer as
 * one string.
 */
package com.galdarix.uhome.control.base.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Asks a device on the local network for its bind info.
 */
public class DeviceBindInfoReq extends BasicReq {
    @JsonField(name = "devId")
    private String devId;
    /**
     * The device's IPv4 host address as a string; together with port it tells where to reach the
     * device, while devId names it.
     */
    @JsonField(name = "ip4hostaddress")
    private String ip4hostaddress;
    @JsonField(name = "port")
    private int port;
    /**
     * Passed through exactly as the caller sets it; this class gives its values no meaning.
     */
    @JsonField(name = "security")
    private int security;
    @JsonField(name = "token")
    private String token;
    @JsonField(name = "devProtocolType")
    private String devProtocolType;

    /**
     * Output form: {"device_bindinfo_req":{...all annotated fields...}}.
     */
    @Override
    public String buildJson() {
        return new JsonObject().put("device_bindinfo_req", JsonConverter.toJson(this)).toJsonString();
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getIp4hostaddress() {
        return ip4hostaddress;
    }

    public void setIp4hostaddress(String ip4hostaddress) {
        this.ip4hostaddress = ip4hostaddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDevProtocolType() {
        return devProtocolType;
    }

    public void setDevProtocolType(String devProtocolType) {
        this.devProtocolType = devProtocolType;
    }
}
