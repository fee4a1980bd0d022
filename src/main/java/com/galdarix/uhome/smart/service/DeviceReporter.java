package com.galdarix.uhome.smart.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.json.JsonObject;
import com.galdarix.uhome.control.base.device.DeviceAlarm;
import com.galdarix.uhome.control.base.device.DeviceAttribute;
import com.galdarix.uhome.control.base.device.DeviceStatus;
import com.galdarix.uhome.control.base.notify.DeviceNotifyManager;
import com.galdarix.uhome.smart.device.DataPair;
import com.galdarix.uhome.smart.device.OpResponse;
import com.galdarix.uhome.smart.device.ReadResponse;
import com.galdarix.uhome.smart.device.WriteResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the requests that reach the phone's smart devices from the in-process (noumenon) pipe,
 * and reports their data to it: each answer goes up that pipe's end (the control side's
 * NativeService) as the response package of its request's sn, and status and alarms go to the
 * control services as notifications of pipe 3.
 */
public class DeviceReporter {
    private static final int PIPE = 3;

    public static DeviceReporter getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceReporter instance = new DeviceReporter();
    }

    public void reportStatus(String devId, List<DataPair> pairs) {
        List<DeviceAttribute> attributes = new ArrayList<DeviceAttribute>();
        for (DataPair pair : pairs) {
            attributes.add(new DeviceAttribute(pair.getName(), pair.getValue()));
        }
        DeviceNotifyManager.getInstance().notifyAttributes(PIPE, devId, attributes);
    }

    public void reportAlarm(String devId, List<DataPair> pairs) {
        List<DeviceAlarm> alarms = new ArrayList<DeviceAlarm>();
        for (DataPair pair : pairs) {
            alarms.add(new DeviceAlarm(pair.getName(), pair.getValue()));
        }
        DeviceNotifyManager.getInstance().notifyAlarms(PIPE, devId, alarms);
    }

    /**
     * The in-process pipe takes no big data.
     */
    public void reportBigData(String devId, String typeId, String data) {
        Logger.debug("DeviceReporter big data <%s,%s> stays off the noumenon pipe", devId, typeId);
    }

    public void handleReadResponse(String devId, String name, ReadResponse response) {
        send("device_attr_read_resp", response.getSn(), response.getErr(), "value", response.getName());
    }

    public void handleWriteResponse(String devId, WriteResponse response) {
        send("device_attr_write_resp", response.getSn(), response.getErr(), null, null);
    }

    public void handleOpResponse(String devId, String op, OpResponse response) {
        send("device_oper_resp", response.getSn(), response.getErr(), null, null);
    }

    /**
     * The answer to connecting (type 0) or disconnecting (type 1) a device from the pipe, then the
     * device's new status, which comes up the pipe after the answer.
     */
    public void reportDeviceEvent(String devId, String shortDevId, int sn, int type) {
        send("noumenon_device_resp", sn, 0, null, null);
        DeviceStatus status = type == 0 ? DeviceStatus.STATUS_CONNECTED : DeviceStatus.STATUS_UNCONNECT;
        com.galdarix.uhome.control.noumenon.servicve.NativeService.getInstance().send(new JsonObject()
                .put("device_status_notify", new JsonObject().put("devId", devId).put("status", status.ordinal())).toJsonString());
    }

    private void send(String message, int sn, int errNo, String field, String value) {
        JsonObject body = new JsonObject().put("sn", sn).put("errNo", errNo);
        if (field != null) {
            body.put(field, value);
        }
        com.galdarix.uhome.control.noumenon.servicve.NativeService.getInstance()
                .send(new JsonObject().put(message, body).toJsonString());
    }
}
