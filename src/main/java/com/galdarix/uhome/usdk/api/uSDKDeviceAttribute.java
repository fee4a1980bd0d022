/*
 * Copies an attribute's name and value once, when built, so later changes to the DeviceAttribute
 * are not seen here.
 */
package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.control.base.device.DeviceAttribute;

/**
 * A device attribute as the app sees it.
 */
public class uSDKDeviceAttribute {
    private final String name;
    private final String value;

    public uSDKDeviceAttribute(DeviceAttribute attribute) {
        this.name = attribute.getName();
        this.value = attribute.getValue();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // E.g. name "mode" and value "cool" give "mode=cool"; a null part prints as "null".
        return name + "=" + value;
    }
}
