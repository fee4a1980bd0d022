/*
 * Copies only the level out of a DeviceNetQuality. The private constructor leaves getNetQuality as
 * the one way to build it, and a null quality gives null rather than an object.
 */
package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.control.base.device.DeviceNetQuality;

/**
 * A device's network quality as the app sees it.
 */
public class uSDKDeviceNetQuality {
    private final int level;

    private uSDKDeviceNetQuality(int level) {
        this.level = level;
    }

    public static uSDKDeviceNetQuality getNetQuality(DeviceNetQuality quality) {
        return quality == null ? null : new uSDKDeviceNetQuality(quality.getLevel());
    }

    public int getLevel() {
        return level;
    }
}
