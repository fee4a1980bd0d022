/*
 * Registers the local pipe's packages with ProtocolProcessor: the shared control set, then the
 * bind-info and set-gateway responses. Each response is registered by its package name and paired
 * with its request class.
 */
package com.galdarix.uhome.control.local.json;

import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.json.ProtocolProcessor;
import com.galdarix.uhome.control.base.json.ControlBaseProtocol;
import com.galdarix.uhome.control.base.json.req.DeviceBindInfoReq;
import com.galdarix.uhome.control.base.json.req.DeviceSetGatewayReq;
import com.galdarix.uhome.control.base.json.resp.DeviceBindInfoResp;

/**
 * The local pipe's packages: the shared control ones, bind info and gateway setting.
 */
public class ControlLocalProtocol {

    public static void register() {
        // The shared control packages are registered first, and the local pipe's own packages are
        // added after them.
        ControlBaseProtocol.register();
        ProtocolProcessor.registerProtocol("device_bindinfo_resp", DeviceBindInfoResp.class);
        // This pairs the request class with the response class expected to answer it, here
        // DeviceBindInfoReq with DeviceBindInfoResp.
        ProtocolProcessor.registerProtocolChecker(DeviceBindInfoReq.class, DeviceBindInfoResp.class);
        ProtocolProcessor.registerProtocol("device_set_gateway_resp", BasicResp.class);
        ProtocolProcessor.registerProtocolChecker(DeviceSetGatewayReq.class, BasicResp.class);
    }
}
