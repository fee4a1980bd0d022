/*
 * Request wrapped under smartlink_errinfo_get_req whose one field is a trace id; its answer, read
 * as SmartLinkErrInfoGetResp, is registered by ConfigProtocol.registerSoftAP rather than
 * registerSmartlink.
 */
package com.galdarix.uhome.config.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Asks the device, over its AP, why its last SmartLink configuration failed.
 */
public class SmartLinkErrInfoGetReq extends BasicReq {
    @JsonField(name = "traceId")
    private String traceId;

    @Override
    public String buildJson() {
        return new JsonObject().put("smartlink_errinfo_get_req", JsonConverter.toJson(this)).toJsonString();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
