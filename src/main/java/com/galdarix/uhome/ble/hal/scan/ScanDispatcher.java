/*
 * Receives LE scan results from the adapter as its LeScanCallback and passes each result and each
 * scan status change to every registered ScanCallback, in the order they were added. Results are
 * normalised first: uppercase MAC, a fallback name and never a null record.
 */
package com.galdarix.uhome.ble.hal.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;

@TargetApi(18)
public class ScanDispatcher implements BluetoothAdapter.LeScanCallback {
    private final ArrayList<ScanCallback> callbacks = new ArrayList<>();

    /**
     * Package-private, so instances are made only inside the scan package.
     */
    ScanDispatcher() {

    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The signal strength is not passed on; only device and record are dispatched.
        dispatchScanResult(device, scanRecord);
    }

    void notifyStarted() {
        Logger.debug("BLE", "HAL", "postStarted");
        for (ScanCallback callback : callbacks) {
            callback.onStarted();
        }
    }

    void notifyStopped() {
        Logger.debug("BLE", "HAL", "postStopped");
        for (ScanCallback callback : callbacks) {
            callback.onStopped();
        }
    }

    void notifyCanceled() {
        Logger.debug("BLE", "HAL", "postCanceled");
        for (ScanCallback callback : callbacks) {
            callback.onCanceled();
        }
    }

    private void dispatchScanResult(BluetoothDevice device, byte[] scanRecord) {
        // Results without a device are dropped.
        if (device != null) {
            String mac = device.getAddress().toUpperCase();
            String name = device.getName();
            if (TextUtils.isEmpty(name)) {
                // Devices with no name or an empty one are reported as "Unknow".
                name = "Unknow";
            }
            if (scanRecord == null) {
                scanRecord = new byte[0];
            }
            Logger.debug("BLE", "HAL",
                    "mac:%s,name:%s,scanRecord:%s", mac, name, Arrays.toString(scanRecord));

            for (ScanCallback callback : callbacks) {
                callback.onScanResult(mac, name, scanRecord);
            }
        }
    }

    void notifyStartFailed() {
        Logger.debug("BLE", "HAL", "postStartFail");
        for (ScanCallback callback : callbacks) {
            callback.onStartFailed();
        }
    }

    public void addCallback(ScanCallback callback) {
        // Duplicates are kept, so a callback added twice gets every event twice; removeCallback
        // drops one copy at a time.
        callbacks.add(callback);
    }

    public void removeCallback(ScanCallback callback) {
        callbacks.remove(callback);
    }
}
