package com.galdarix.uhome.search.device;

/**
 * The configurable devices that the BLE search finds and loses.
 */
public interface BleScanListener {
    void onDeviceAdd(BleSearchDevice device);

    void onDeviceRemove(BleSearchDevice device, int reason);
}
