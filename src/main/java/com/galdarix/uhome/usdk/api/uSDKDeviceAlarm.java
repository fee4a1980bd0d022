/*
 * Copies an alarm's name and value once, in the constructor, so later changes to the DeviceAlarm
 * do not show here.
 */
package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.control.base.device.DeviceAlarm;

/**
 * A device alarm as the app sees it.
 */
public class uSDKDeviceAlarm {
    private final String name;
    private final String value;

    public uSDKDeviceAlarm(DeviceAlarm alarm) {
        this.name = alarm.getName();
        this.value = alarm.getValue();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Name and value joined by "=", e.g. "door" and "open" give "door=open".
        return name + "=" + value;
    }
}
