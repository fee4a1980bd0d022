/*
 * Builds the device_set_gateway_req package that tells a device, reached at its own IPv4 address
 * and port, which gateway host and port to use. The two address pairs are separate: ip4hostaddress
 * and port point at the device, gateway and gatewayport at the gateway. buildJson puts every field
 * under the one key.
 */
package com.galdarix.uhome.control.base.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Gives a device on the local network the gateway to connect to.
 */
public class DeviceSetGatewayReq extends BasicReq {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "ip4hostaddress")
    private String ip4hostaddress;
    @JsonField(name = "port")
    private int port;
    /**
     * Passed on as set; this class gives no meaning to its values.
     */
    @JsonField(name = "security")
    private int security;
    /**
     * Gateway host as a string, with its own port in gatewayport; mixing it up with port would
     * send the device's port as the gateway's.
     */
    @JsonField(name = "gateway")
    private String gateway;
    @JsonField(name = "gatewayport")
    private int gatewayport;

    @Override
    public String buildJson() {
        return new JsonObject().put("device_set_gateway_req", JsonConverter.toJson(this)).toJsonString();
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

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public int getGatewayport() {
        return gatewayport;
    }

    public void setGatewayport(int gatewayport) {
        this.gatewayport = gatewayport;
    }
}
