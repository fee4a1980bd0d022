package com.galdarix.uhome.control.cloud.json;

import com.galdarix.uhome.base.json.ProtocolProcessor;
import com.galdarix.uhome.control.base.json.ControlBaseProtocol;
import com.galdarix.uhome.control.cloud.json.notify.CloudUserNotify;
import com.galdarix.uhome.control.cloud.json.notify.ResourceNotify;

/**
 * The cloud pipe's packages: the shared control ones, the user's events and the resource events.
 */
public class ControlCloudProtocol {

    public static void register() {
        ControlBaseProtocol.register();
        ProtocolProcessor.registerProtocol("cloud_user_notify", CloudUserNotify.class);
        ProtocolProcessor.registerProtocol("resource_notify", ResourceNotify.class);
    }
}
