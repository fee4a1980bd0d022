/*
 * Builds the device_netquality_req package from a device id and a token, answered through
 * DeviceNetQualityResp; the class has only setters, so once set the values can be read back only
 * from the JSON that buildJson returns.
 */
package com.galdarix.uhome.control.base.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Asks how well a device is connected, with the user's token.
 */
public class DeviceNetQualityReq extends BasicReq {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "token")
    private String token;

    @Override
    public String buildJson() {
        return new JsonObject().put("device_netquality_req", JsonConverter.toJson(this)).toJsonString();
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
