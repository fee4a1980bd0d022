package com.galdarix.uhome.control.base.json.resp;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicResp;

/**
 * The device's answer to an operation.
 */
public class DeviceOperResp extends BasicResp {
    @JsonField(name = "code")
    private int code;
    @JsonField(name = "reason")
    private int reason;
    @JsonField(name = "span")
    private long span;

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
