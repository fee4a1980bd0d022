/*
 * Holds a device's bind info as one unparsed string in info; any structure inside it is left to
 * the caller.
 */
package com.galdarix.uhome.control.base.json.resp;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicResp;

/**
 * A device's bind info.
 */
public class DeviceBindInfoResp extends BasicResp {
    @JsonField(name = "info")
    private String info;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
