/*
 * Finds the device's Bluetooth adapter through the app context held by ServiceContext and answers
 * whether Bluetooth LE can be used; each method looks the adapter up again rather than keeping it.
 */
package com.galdarix.uhome.ble.hal.adapter;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galdarix.uhome.base.service.ServiceContext;

@TargetApi(18)
public class BluetoothAdapterHelper {
    /**
     * Returns null when ServiceContext has no context.
     */
    public static BluetoothAdapter getAdapter() {
        Context context = ServiceContext.getInstance().getContext();
        if (context == null) {
            return null;
        }

        BluetoothAdapter adapter = null;
        // On API 17 and below the static default adapter is used; from API 18 the adapter comes
        // from the BluetoothManager system service.
        if (Build.VERSION.SDK_INT <= 17) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else if (Build.VERSION.SDK_INT >= 18) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();
        }
        return adapter;
    }

    public static boolean isBluetoothEnabled() {
        // True only when an adapter exists, the package manager reports the BLE feature and the
        // adapter is on.
        return getAdapter() != null && hasBleFeature() && getAdapter().isEnabled();
    }

    public static boolean hasBleFeature() {
        Context context = ServiceContext.getInstance().getContext();
        return context != null && context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Turns the adapter off, blocks the calling thread for 1000 ms, then turns it on; does nothing
     * when no adapter is found.
     */
    public static void restartAdapter() throws InterruptedException {
        BluetoothAdapter bluetoothAdapter = getAdapter();

        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
            Thread.sleep(1000);
            bluetoothAdapter.enable();
        }
    }
}
