package com.galdarix.uhome.search.json;

import com.galdarix.uhome.base.json.ProtocolProcessor;

/**
 * The search module's native packages: the device reports of the search.
 */
public class SearchProtocol {

    public static void register() {
        ProtocolProcessor.registerProtocol("device_update_notify", DeviceUpdateNotify.class);
        ProtocolProcessor.registerProtocol("device_delete_notify", DeviceDeleteNotify.class);
    }
}
