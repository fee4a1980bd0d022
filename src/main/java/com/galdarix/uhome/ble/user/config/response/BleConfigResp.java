/*
 * Carries the fields of a configuration response on top of the base response, whose error number
 * decides success. On success the device id, bind information and uplusId are copied into the
 * result handed to the caller. toString puts the base response's text ahead of these fields.
 */
package com.galdarix.uhome.ble.user.config.response;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicResp;

public class BleConfigResp extends BasicResp {
    @JsonField(name = "errInfo")
    private String errInfo;
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "bindInfo")
    private String bindInfo;
    @JsonField(name = "uplusId")
    private String uplusId;
    @JsonField(name = "error")
    private String error;

    public String getErrInfo() {
        return errInfo;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        // Unlike the other setters, devId rejects null with an IllegalArgumentException instead of
        // storing it, so a caller passing null gets an exception rather than a cleared field.
        if (devId == null) {
            throw new IllegalArgumentException("BleConfigReq devId is null");
        }
        this.devId = devId;
    }

    public String getBindInfo() {
        return bindInfo;
    }

    public void setBindInfo(String bindInfo) {
        this.bindInfo = bindInfo;
    }

    public String getUplusId() {
        return uplusId;
    }

    public void setUplusId(String uplusId) {
        this.uplusId = uplusId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "BleConfigResp{" +
                super.toString() + "," +
                "errInfo=" + errInfo +
                ",devId=" + devId +
                ",bindInfo=" + bindInfo +
                ",uplusId=" + uplusId +
                ",error=" + error +
                "}";
    }
}
