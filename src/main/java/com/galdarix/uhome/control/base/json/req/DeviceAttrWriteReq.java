/*
 * Builds the device_attr_write_req package that sets one attribute of a device to a new value; its
 * answer is read into DeviceAttrWriteResp. It carries the same devId, name, subdeviceList, timeout
 * and traceId as the read request, plus the value to write.
 */
package com.galdarix.uhome.control.base.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;
import java.util.ArrayList;

/**
 * Writes one attribute of a device.
 */
public class DeviceAttrWriteReq extends BasicReq {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "name")
    private String name;
    /**
     * Sent as a string whatever the attribute's type, so a caller converts numbers or flags to
     * text first.
     */
    @JsonField(name = "value")
    private String value;
    @JsonField(name = "subdeviceList")
    private ArrayList<Integer> subdeviceList;
    @JsonField(name = "timeout")
    private int timeout;
    @JsonField(name = "traceId")
    private String traceId;

    /**
     * Serializes every field under the one key device_attr_write_req; the string is a snapshot, so
     * a setter called afterwards needs another buildJson.
     */
    @Override
    public String buildJson() {
        return new JsonObject().put("device_attr_write_req", JsonConverter.toJson(this)).toJsonString();
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ArrayList<Integer> getSubdeviceList() {
        return subdeviceList;
    }

    public void setSubdeviceList(ArrayList<Integer> subdeviceList) {
        this.subdeviceList = subdeviceList;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
