/*
 * Builds the device_oper_req package that runs the named operation op on a device with an ordered
 * argument list, plus a timeout and traceId; ControlBaseProtocol pairs this class with
 * DeviceOperResp.
 */
package com.galdarix.uhome.control.base.json.req;

import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;
import com.galdarix.uhome.control.base.json.OperArgs;

import java.util.ArrayList;

/**
 * Runs an operation on a device.
 */
public class DeviceOperReq extends BasicReq {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "op")
    private String op;
    /**
     * Each OperArgs becomes a {name, value} object in the args array, in list order; the list
     * takes OperArgs rather than DeviceArgument, so a caller converts each argument first.
     */
    @JsonField(name = "args")
    private ArrayList<OperArgs> args;
    @JsonField(name = "timeout")
    private int timeout;
    @JsonField(name = "traceId")
    private String traceId;

    /**
     * Serializes everything under device_oper_req, e.g.
     * {"device_oper_req":{"devId":...,"op":...,"args":[{"name":...,"value":...}],...}}.
     */
    @Override
    public String buildJson() {
        return new JsonObject().put("device_oper_req", JsonConverter.toJson(this)).toJsonString();
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public ArrayList<OperArgs> getArgs() {
        return args;
    }

    public void setArgs(ArrayList<OperArgs> args) {
        this.args = args;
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
