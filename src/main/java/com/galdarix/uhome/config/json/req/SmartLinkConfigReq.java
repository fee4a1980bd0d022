/*
 * JSON request that starts a SmartLink configuration, wrapped under smartlink_config_req; its
 * answer is read as SmartLinkConfigResp once ConfigProtocol.registerSmartlink has run.
 */
package com.galdarix.uhome.config.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;
import java.util.ArrayList;

/**
 * Starts a SmartLink configuration (sent to the native core as the arguments of ConfigNative.startConfig).
 */
public class SmartLinkConfigReq extends BasicReq {
    /**
     * The Java names differ from the JSON keys: apSsid goes out as ssid and apPassword as
     * password.
     */
    @JsonField(name = "ssid")
    private String apSsid;
    @JsonField(name = "password")
    private String apPassword;
    @JsonField(name = "devId")
    private String devId;
    /**
     * Several type ids go out as one JSON array under the singular key typeId, unlike the single
     * string in NoPwdConfigReq and SoftapConfigReq.
     */
    @JsonField(name = "typeId")
    private ArrayList<String> typeId;
    /**
     * ConfigManager.smartLinkConfig takes its security choice as a boolean, while this field holds
     * it as an int.
     */
    @JsonField(name = "security")
    private int security;
    /**
     * No range or unit is checked by this class; the value is sent as set.
     */
    @JsonField(name = "timeout")
    private int timeout;

    @Override
    public String buildJson() {
        return new JsonObject().put("smartlink_config_req", JsonConverter.toJson(this)).toJsonString();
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

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public ArrayList<String> getTypeId() {
        return typeId;
    }

    public void setTypeId(ArrayList<String> typeId) {
        this.typeId = typeId;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
