/*
 * Runs Bluetooth LE scans on a dedicated handler thread and reports their progress to every
 * ScanCallback through a ScanDispatcher, which also receives the raw scan results. The constructor
 * registers one callback that forwards each event to JniRequestRegistry.onSearchResult with a
 * status code. While a scan is active a broadcast receiver watches adapter state, and the scanning
 * flag stays set if the adapter turns off, so the scan is restarted when the adapter comes back
 * on.
 */
package com.galdarix.uhome.ble.hal.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.ble.hal.adapter.BluetoothAdapterHelper;
import com.galdarix.uhome.ble.hal.jni.JniRequestRegistry;
import com.galdarix.uhome.base.service.ServiceContext;

import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(18)
public class BleScanner {
    /**
     * Status codes passed as code to the search result; only CODE_SCAN_RESULT comes with a MAC,
     * name and scan record.
     */
    private static final int CODE_STARTED = 1;
    private static final int CODE_STOPPED = 2;
    private static final int CODE_CANCELED = 3;
    private static final int CODE_SCAN_RESULT = 4;
    private static final int CODE_START_FAILED = 5;

    /**
     * Refreshed from BluetoothAdapterHelper at the start of each scan or stop rather than kept
     * from construction.
     */
    private BluetoothAdapter adapter;
    /**
     * Set only after startLeScan succeeds and cleared only by stopScan's final branch.
     */
    private AtomicBoolean scanning;
    private Handler handler;

    /**
     * Removes any pending copy of itself and stops the scan; stopScan removes it too.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            stopScan();
        }
    };
    private ScanDispatcher dispatcher;

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // Falls back to 0 when the extra is missing, which is not STATE_ON.
                        final int blueState =
                                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        Logger.info("BLE", "HAL",
                                "onReceive--%d", blueState);
                        BleScanner.this.onAdapterStateChanged(blueState);
                        break;
                    // ACL connect and disconnect broadcasts, which the filter also admits, are
                    // ignored here.
                    default:
                        break;
                }
            }
        }
    };

    public BleScanner() {
        HandlerThread scanThread = new HandlerThread("scanThread");
        scanThread.start();
        handler = new Handler(scanThread.getLooper());

        dispatcher = new ScanDispatcher();
        scanning = new AtomicBoolean(false);

        bindJniCallbacks();
    }

    private void bindJniCallbacks() {
        ScanCallback callback = new ScanCallback() {

            @Override
            public void onStarted() {
                JniRequestRegistry.getInstance().onSearchResult(CODE_STARTED, null, null, null);
            }

            @Override
            public void onScanResult(String mac, String name, byte[] scanRecord) {
                JniRequestRegistry.getInstance()
                        .onSearchResult(CODE_SCAN_RESULT, mac, name, scanRecord);
            }

            @Override
            public void onStopped() {
                JniRequestRegistry.getInstance().onSearchResult(CODE_STOPPED, null, null, null);
            }

            @Override
            public void onCanceled() {
                JniRequestRegistry.getInstance().onSearchResult(CODE_CANCELED, null, null, null);
            }

            @Override
            public void onStartFailed() {
                JniRequestRegistry.getInstance()
                        .onSearchResult(CODE_START_FAILED, null, null, null);
            }
        };

        addCallback(callback);

    }

    public void addCallback(ScanCallback callback) {
        dispatcher.addCallback(callback);
    }

    public void removeCallback(ScanCallback callback) {
        dispatcher.removeCallback(callback);
    }

    /**
     * Both tasks go to the same looper, so the stop always runs first and the start follows about
     * 10 ms later; the calling thread does not wait.
     */
    public void startScan(final int durationMs, int times) {
        // stop any scan still bound to the dispatcher before starting a new one
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter = BluetoothAdapterHelper.getAdapter();
                if (adapter != null) {
                    adapter.stopLeScan(dispatcher);
                }
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug("BLE", "SCAN", "startScan");
                boolean ret = doStartScan();
                Logger.debug("BLE", "SCAN", "startScan ret = %s", ret);
            }
        }, 10);
    }

    /**
     * Returns whether the scan started. Runs on the handler thread from startScan, and on the
     * broadcast thread when the adapter turns back on.
     */
    private boolean doStartScan() {
        boolean success = false;
        adapter = BluetoothAdapterHelper.getAdapter();
        if (adapter == null) {
            Logger.error("BLE", "HAL",
                    "mBluetoothAdapter is null");
            // No adapter: callbacks get onCanceled, sent as code 3.
            dispatcher.notifyCanceled();
        } else if (!BluetoothAdapterHelper.isBluetoothEnabled()) {
            Logger.error("BLE", "HAL",
                    "mBluetoothAdapter not enabled");
            dispatcher.notifyCanceled();
        } else {
            // A scan already marked active is stopped first, so callbacks see onStopped before the
            // new onStarted.
            if (scanning.get()) {
                Logger.error("BLE", "HAL",
                        "mBluetoothAdapter reset scanning");
                    stopScan();
            }
            Logger.info("BLE", "HAL",
                    "scan baseBleLeScanCallback = %s", dispatcher);
            // The receiver is registered before the scan starts and unregistered again if
            // startLeScan fails.
            registerReceiver();
            if (adapter.startLeScan(dispatcher)) {
                dispatcher.notifyStarted();
                scanning.set(true);
                success = true;
            } else {
                dispatcher.notifyStartFailed();
                unregisterReceiver();
                // scanning is false here, so this call only removes the pending stopScanTask and
                // logs.
                stopScan();
            }

        }
        return success;
    }

    /**
     * Stops only when the adapter exists, is enabled and a scan is marked active. Called while the
     * adapter is off, it leaves scanning true and the receiver registered, which lets
     * onAdapterStateChanged restart the scan.
     */
    public void stopScan() {
        adapter = BluetoothAdapterHelper.getAdapter();
        Logger.error("BLE", "HAL", "stopScan");
        handler.removeCallbacks(stopScanTask);
        if (adapter == null) {
            Logger.error("BLE", "HAL",
                    "mBluetoothAdapter is null");
        } else if (!adapter.isEnabled()) {
            Logger.error("BLE", "HAL",
                    "mBluetoothAdapter not enabled");
        } else if (!scanning.get()) {
            Logger.error("BLE", "HAL",
                    "mBluetoothAdapter not scanning");
        } else {
            unregisterReceiver();
            if (adapter != null) {
                Logger.info("BLE", "HAL",
                        "stopScan baseBleLeScanCallback = %s",
                        dispatcher.hashCode());
                adapter.stopLeScan(dispatcher);
                scanning.set(false);
                dispatcher.notifyStopped();
            }
        }
    }

    /**
     * Example: the adapter turns off during a scan, so scanning stays true; on STATE_ON
     * doStartScan sees scanning, calls stopScan (receiver removed, onStopped, code 2), then
     * registers the receiver again and starts a new scan (onStarted, code 1).
     */
    private void onAdapterStateChanged(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                // resume scanning once the adapter comes back on
                if (scanning.get()) {
                    doStartScan();
                }
                break;
            default:
                if (scanning.get()) {
                }
                break;
        }
    }

    private void registerReceiver() {
        Context context = ServiceContext.getInstance().getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        Context context = ServiceContext.getInstance().getContext();
        if (context != null) {
            context.unregisterReceiver(stateReceiver);
        }
    }
}
