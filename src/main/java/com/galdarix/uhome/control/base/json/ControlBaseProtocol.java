/*
 * Registers with ProtocolProcessor the control packages that every pipe shares. Each of the four
 * request-answer kinds takes two calls: one ties the answer's package name to the class it is read
 * into, the other pairs the request class with that answer class. The three device notifications
 * get only the name-to-class entry and are paired with no request.
 */
package com.galdarix.uhome.control.base.json;

import com.galdarix.uhome.base.json.ProtocolProcessor;
import com.galdarix.uhome.control.base.json.notify.DeviceAlarmNotify;
import com.galdarix.uhome.control.base.json.notify.DeviceAttrNotify;
import com.galdarix.uhome.control.base.json.notify.DeviceStatusNotify;
import com.galdarix.uhome.control.base.json.req.DeviceAttrReadReq;
import com.galdarix.uhome.control.base.json.req.DeviceAttrWriteReq;
import com.galdarix.uhome.control.base.json.req.DeviceNetQualityReq;
import com.galdarix.uhome.control.base.json.req.DeviceOperReq;
import com.galdarix.uhome.control.base.json.resp.DeviceAttrReadResp;
import com.galdarix.uhome.control.base.json.resp.DeviceAttrWriteResp;
import com.galdarix.uhome.control.base.json.resp.DeviceNetQualityResp;
import com.galdarix.uhome.control.base.json.resp.DeviceOperResp;

/**
 * The control packages that every pipe shares: attribute read and write, operation, net quality,
 * and the device notifications (status, attributes, alarms).
 */
public class ControlBaseProtocol {

    /**
     * Each string must equal the package key the pipe sends; for example a read answer arrives
     * under device_attr_read_resp, the counterpart of the device_attr_read_req key that
     * DeviceAttrReadReq.buildJson writes.
     */
    public static void register() {
        ProtocolProcessor.registerProtocol("device_attr_read_resp", DeviceAttrReadResp.class);
        ProtocolProcessor.registerProtocolChecker(DeviceAttrReadReq.class, DeviceAttrReadResp.class);
        ProtocolProcessor.registerProtocol("device_attr_write_resp", DeviceAttrWriteResp.class);
        ProtocolProcessor.registerProtocolChecker(DeviceAttrWriteReq.class, DeviceAttrWriteResp.class);
        ProtocolProcessor.registerProtocol("device_oper_resp", DeviceOperResp.class);
        ProtocolProcessor.registerProtocolChecker(DeviceOperReq.class, DeviceOperResp.class);
        ProtocolProcessor.registerProtocol("device_netquality_resp", DeviceNetQualityResp.class);
        ProtocolProcessor.registerProtocolChecker(DeviceNetQualityReq.class, DeviceNetQualityResp.class);
        ProtocolProcessor.registerProtocol("device_status_notify", DeviceStatusNotify.class);
        ProtocolProcessor.registerProtocol("device_attr_notify", DeviceAttrNotify.class);
        ProtocolProcessor.registerProtocol("device_alarm_notify", DeviceAlarmNotify.class);
    }
}
