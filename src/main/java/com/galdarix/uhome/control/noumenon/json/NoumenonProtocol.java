/*
 * Registers the in-process pipe's packages: the shared control set, then the Noumenon subclasses
 * of the read, write and operation requests, each paired with the shared response class. The
 * device connect response is registered by name as a plain BasicResp.
 */
package com.galdarix.uhome.control.noumenon.json;

import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.json.ProtocolProcessor;
import com.galdarix.uhome.control.base.json.ControlBaseProtocol;
import com.galdarix.uhome.control.base.json.resp.DeviceAttrReadResp;
import com.galdarix.uhome.control.base.json.resp.DeviceAttrWriteResp;
import com.galdarix.uhome.control.base.json.resp.DeviceOperResp;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonAttrReadReq;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonAttrWriteReq;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonDeviceReq;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonOperReq;

/**
 * The in-process (noumenon) pipe's packages: the shared control ones, and connecting a device.
 */
public class NoumenonProtocol {

    public static void init() {
        ControlBaseProtocol.register();
        // The Noumenon requests only add a "from" field, so each one is answered by the same
        // response class as its shared parent request.
        ProtocolProcessor.registerProtocolChecker(NoumenonAttrReadReq.class, DeviceAttrReadResp.class);
        ProtocolProcessor.registerProtocolChecker(NoumenonAttrWriteReq.class, DeviceAttrWriteResp.class);
        ProtocolProcessor.registerProtocolChecker(NoumenonOperReq.class, DeviceOperResp.class);
        // The connect or disconnect answer carries nothing beyond the basic response, so BasicResp
        // is enough to parse it.
        ProtocolProcessor.registerProtocol("noumenon_device_resp", BasicResp.class);
        ProtocolProcessor.registerProtocolChecker(NoumenonDeviceReq.class, BasicResp.class);
    }
}
