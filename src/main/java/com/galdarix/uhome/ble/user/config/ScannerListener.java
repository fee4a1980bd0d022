package com.galdarix.uhome.ble.user.config;

/**
 * The configurable BLE devices that the scan finds, sees again and loses.
 */
public interface ScannerListener {
    void onDeviceAdd(BleConfigurableDevice device);

    void onDeviceUpdate(BleConfigurableDevice device);

    void onDeviceRemove(BleConfigurableDevice device);
}
