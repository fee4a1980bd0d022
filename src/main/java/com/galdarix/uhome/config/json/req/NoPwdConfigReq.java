package com.galdarix.uhome.config.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Has the router put a device that waits for configuration on its network, with no password given
 * by the app.
 */
public class NoPwdConfigReq extends BasicReq {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "typeId")
    private String typeId;
    @JsonField(name = "timeout")
    private int timeout;

    public NoPwdConfigReq(String devId, String typeId, int timeout) {
        this.devId = devId;
        this.typeId = typeId;
        this.timeout = timeout;
    }

    @Override
    public String buildJson() {
        return new JsonObject().put("nopwd_config_req", JsonConverter.toJson(this)).toJsonString();
    }
}
