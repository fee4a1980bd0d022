package com.galdarix.uhome.control.noumenon.json.req;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.control.base.json.req.DeviceAttrWriteReq;

/**
 * The request of DeviceAttrWriteReq sent to an in-process smart device, with the pipe it comes from.
 */
public class NoumenonAttrWriteReq extends DeviceAttrWriteReq {
    @JsonField(name = "from")
    private int from;

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
