/*
 * Request that carries no fields of its own, so its JSON body under smartlink_config_stop_req
 * holds only what JsonConverter takes from BasicReq; its answer is registered as a plain
 * BasicResp.
 */
package com.galdarix.uhome.config.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Stops the running SmartLink configuration.
 */
public class SmartLinkConfigStopReq extends BasicReq {

    @Override
    public String buildJson() {
        return new JsonObject().put("smartlink_config_stop_req", JsonConverter.toJson(this)).toJsonString();
    }
}
