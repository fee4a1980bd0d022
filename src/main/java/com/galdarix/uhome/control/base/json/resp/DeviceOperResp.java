/*
 * Is the class a device_oper_resp package is read into, answering DeviceOperReq with the device's
 * code, reason and span; only those three have setters, the other fields are filled from JSON
 * alone.
 */
package com.galdarix.uhome.control.base.json.resp;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicResp;

/**
 * The device's answer to an operation; a resource's "getResInfo" also gives the relay channel,
 * address, port and password.
 */
public class DeviceOperResp extends BasicResp {
    @JsonField(name = "code")
    private int code;
    @JsonField(name = "reason")
    private int reason;
    @JsonField(name = "span")
    private long span;
    /**
     * These four keep their Java defaults, null or 0, unless the JSON sets them.
     */
    @JsonField(name = "channelId")
    private String channelId;
    @JsonField(name = "addr")
    private String addr;
    @JsonField(name = "port")
    private int port;
    @JsonField(name = "password")
    private String password;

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

    public String getChannelId() {
        return channelId;
    }

    public String getAddr() {
        return addr;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }
}
