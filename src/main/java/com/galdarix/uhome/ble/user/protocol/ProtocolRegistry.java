/*
 * Binds JSON message type names to the classes that ProtocolProcessor decodes them into, in two
 * independent groups. The search group registers only the scan notification. The configuration
 * group registers the progress notification, the response, and a pairing of the request class with
 * the response class.
 */
package com.galdarix.uhome.ble.user.protocol;

import com.galdarix.uhome.base.json.ProtocolProcessor;
import com.galdarix.uhome.ble.user.protocol.message.ConfigProcessNotify;
import com.galdarix.uhome.ble.user.protocol.message.ScanNotify;
import com.galdarix.uhome.ble.user.config.request.BleConfigReq;
import com.galdarix.uhome.ble.user.config.response.BleConfigResp;

public class ProtocolRegistry {

    public static void registerSearchProtocol() {
        ProtocolProcessor.registerProtocol("ble_search_notify", ScanNotify.class);
    }

    public static void registerConfigProtocols() {
        ProtocolProcessor.registerProtocol("ble_config_progress_notify", ConfigProcessNotify.class);
        ProtocolProcessor.registerProtocol("ble_config_resp", BleConfigResp.class);
        ProtocolProcessor.registerProtocolChecker(BleConfigReq.class, BleConfigResp.class);
    }
}
