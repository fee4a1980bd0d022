/*
 * Request with no fields of its own, wrapped under nopwd_config_stop_req; ConfigManager sends it
 * only while its no-password flag is set.
 */
package com.galdarix.uhome.config.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Stops the running no-password configuration.
 */
public class NoPwdConfigStopReq extends BasicReq {

    @Override
    public String buildJson() {
        return new JsonObject().put("nopwd_config_stop_req", JsonConverter.toJson(this)).toJsonString();
    }
}
