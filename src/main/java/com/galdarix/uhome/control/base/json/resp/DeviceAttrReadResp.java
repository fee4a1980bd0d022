/*
 * Is the class a device_attr_read_resp package is read into, the answer to DeviceAttrReadReq;
 * value holds the attribute as a string, next to the device's numeric code and reason.
 */
package com.galdarix.uhome.control.base.json.resp;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicResp;

/**
 * The value read, the device's code and reason, and the time it took.
 */
public class DeviceAttrReadResp extends BasicResp {
    @JsonField(name = "value")
    private String value;
    @JsonField(name = "code")
    private int code;
    @JsonField(name = "reason")
    private int reason;
    /**
     * Time the read took, as a long; this class fixes no unit for it.
     */
    @JsonField(name = "span")
    private long span;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public long getSpan() {
        return span;
    }

    public void setSpan(long span) {
        this.span = span;
    }
}
