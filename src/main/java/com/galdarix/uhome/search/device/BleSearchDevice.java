package com.galdarix.uhome.search.device;

import com.galdarix.uhome.ble.user.config.BleConfigurableDevice;

/**
 * A configurable device found over BLE.
 */
public class BleSearchDevice {
    private final BleConfigurableDevice device;

    public BleSearchDevice(BleConfigurableDevice device) {
        this.device = device;
    }

    /** The key of the device: its BLE MAC. */
    public String getId() {
        return device.getBleMac();
    }

    public String getDevId() {
        return device.getDevId();
    }

    public BleConfigurableDevice getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return "BleSearchDevice{" + device + "}";
    }
}
