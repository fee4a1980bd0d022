package com.galdarix.uhome.control.base.device;

/**
 * How well a device is connected: its link quality level.
 */
public class DeviceNetQuality {
    private final int level;

    public DeviceNetQuality(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
