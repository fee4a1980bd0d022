package com.galdarix.uhome.config.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Asks the device, over its AP, for its info and the access points it sees.
 */
public class SoftapAplistGetReq extends BasicReq {
    @JsonField(name = "traceId")
    private String traceId;

    @Override
    public String buildJson() {
        return new JsonObject().put("softap_aplist_get_req", JsonConverter.toJson(this)).toJsonString();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
