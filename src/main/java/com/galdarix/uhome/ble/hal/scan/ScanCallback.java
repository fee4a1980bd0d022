package com.galdarix.uhome.ble.hal.scan;

/**
 * A BLE scan's life and its advertisements.
 */
public interface ScanCallback {
    void onStarted();

    void onScanResult(String mac, String name, byte[] scanRecord);

    void onStopped();

    void onCanceled();

    void onStartFailed();
}
