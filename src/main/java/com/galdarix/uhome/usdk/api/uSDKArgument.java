package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.control.base.device.DeviceArgument;

/**
 * One named argument of an operation that the app runs on a device.
 */
public class uSDKArgument extends DeviceArgument {

    public uSDKArgument(String name, String value) {
        super(name, value);
    }
}
