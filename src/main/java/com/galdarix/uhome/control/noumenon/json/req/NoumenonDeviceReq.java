/*
 * Requests the in-process pipe to connect or disconnect a device, tagged with the pipe it comes
 * from. buildJson wraps the annotated fields under a single key.
 */
package com.galdarix.uhome.control.noumenon.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

/**
 * Connects (type 0) or disconnects (type 1) an in-process smart device.
 */
public class NoumenonDeviceReq extends BasicReq {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "type")
    private int type;
    @JsonField(name = "from")
    private int from;

    @Override
    public String buildJson() {
        // The fields go inside an object keyed "noumenon_device_req", giving the form
        // {"noumenon_device_req": {"devId": ..., "type": ..., "from": ...}}.
        return new JsonObject().put("noumenon_device_req", JsonConverter.toJson(this)).toJsonString();
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
