/*
 * Keeps a live map of configurable BLE devices while a native search runs and reports additions
 * and removals to one ScannerListener. Native scan notifications arrive through deviceListener and
 * update the map under the object's lock. A once-per-second daemon timer drops entries not
 * refreshed for 15 seconds, and a Bluetooth state broadcast other than STATE_ON empties the map.
 * startScan and stopScan flip the scanning flag at once, clear the map, register or unregister the
 * broadcast receiver, and post the native start or stop to the response dispatcher's handler,
 * which corrects the flag from the native return code and reports that code through the callback.
 */
package com.galdarix.uhome.ble.user.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.ble.hal.jni.JniRequestRegistry;
import com.galdarix.uhome.ble.user.protocol.ProtocolRegistry;
import com.galdarix.uhome.ble.user.config.ScannerListener;
import com.galdarix.uhome.ble.user.config.BleConfigurableDevice;
import com.galdarix.uhome.ble.user.notify.ScanListener;
import com.galdarix.uhome.ble.user.notify.ScanNotifyDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleUserScanner {
    /**
     * Seconds a device may go unseen before the timer removes it; compared in milliseconds as 15 *
     * 1000.
     */
    private static final int DEVICE_TIMEOUT_SEC = 15;

    /**
     * Set at once by startScan and stopScan, then corrected on the handler thread: it stays true
     * only if the native search started, and stays true after a failed native stop.
     */
    private AtomicBoolean scanning;
    /**
     * Keyed by devId, not MAC; the notification handlers, the purge timer and the Bluetooth state
     * handler touch it under this object's monitor.
     */
    private HashMap<String, BleConfigurableDevice> devices;
    private BleNativeSender nativeSender;

    /**
     * Single listener, replaced by setConfigListener; while it is null, events still update the
     * map but nothing is announced.
     */
    private ScannerListener configListener;
    /**
     * Purge timer of the current scan; set to null by stopScan.
     */
    private Timer scanTimer;
    /**
     * Whether bluetoothReceiver is currently registered with the service context.
     */
    private boolean receiverRegistered;

    private static class InstanceHolder {
        private static BleUserScanner instance = new BleUserScanner();
    }

    public static BleUserScanner getInstance() {
        return InstanceHolder.instance;
    }

    // load singleton object
    private BleUserScanner() {
        // Constructing the scanner also constructs the BleNativeSender singleton, which
        // initialises the native library.
        JniRequestRegistry.getInstance().init();
        devices = new HashMap<>();
        nativeSender = BleNativeSender.getInstance();

        ProtocolRegistry.registerSearchProtocol();

        // scan devices
        ScanNotifyDispatcher.getInstance().addNotifier(deviceListener);
        scanning = new AtomicBoolean(false);
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private ScanListener deviceListener = new ScanListener() {
        @Override
        public void onDeviceFound(String bleMac, String bleName, String devId, int typeMain, int typeMinor, boolean isConfigurable,
                                  boolean isApConnected, boolean isSelfBound) {

            Logger.info("BLE", "USER", "BleUserScannerService notify device found : mac = <%s>,uplusId = <%s>", bleMac, bleName);
            BleUserScanner.this.onDeviceFound(bleMac, bleName, devId, typeMain, typeMinor, isConfigurable, isApConnected, isSelfBound);
        }

        @Override
        public void onDeviceRemoved(String devId) {
            Logger.info("BLE", "USER", "BleUserScannerService notify device  del devId = <%s>",devId);
            BleUserScanner.this.onDeviceRemoved(devId);
        }
    };

    /**
     * Only the adapter state change affects the device map; ACL connect and disconnect events are
     * just logged.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE reads as 0, which onBluetoothStateChanged treats like
                    // STATE_OFF through its default branch.
                    final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    Logger.info("BLE", "HAL", "onReceive--%d", blueState);
                    BleUserScanner.this.onBluetoothStateChanged(blueState);
                    break;

                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Logger.info("BLE", "HAL", "onReceive--%s", connectedDevice);
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Logger.info("BLE", "HAL", "onReceive--%s", disconnectedDevice);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * A configurable device is added and announced the first time its devId is seen and afterwards
     * only refreshed, with no listener call. A report that a known device is no longer
     * configurable removes and announces it, while a non-configurable unknown device is ignored.
     */
    private synchronized void onDeviceFound(String bleMac, String bleName, String devId, int typeMain, int typeMinor,
                                            boolean isConfigurable, boolean isApConnected, boolean isSelfBound) {

        BleConfigurableDevice device = devices.get(devId);

        // scan found
        if (isConfigurable) {
            if (device == null) {
                device = new BleConfigurableDevice(bleMac, bleName, devId,
                        typeMain, typeMinor, isConfigurable, isApConnected, isSelfBound);
                devices.put(devId, device);
                if (configListener != null) {
                    configListener.onDeviceAdd(device);
                }
            } else {
                // Refreshing the timestamp is what keeps the device in the map past the 15-second
                // purge.
                device.setTimestamp(System.currentTimeMillis());
                device.setBleMac(bleMac);
                device.setBleName(bleName);
                device.setTypeMain(typeMain);
                device.setTypeMinor(typeMinor);
                device.setConfigurable(isConfigurable);
                device.setApConnected(isApConnected);
                device.setSelfBound(isSelfBound);
            }
        } else if (device != null) {
            devices.remove(devId);
            if (configListener != null) {
                configListener.onDeviceRemove(device);
            }
        }
    }

    /**
     * Removal of an unknown devId does nothing, so a repeated removal notice produces one listener
     * call.
     */
    private synchronized void onDeviceRemoved(String devId) {
        BleConfigurableDevice device = devices.get(devId);
        if (device != null) {
            devices.remove(devId);
            if (configListener != null) {
                configListener.onDeviceRemove(device);
            }
        }
    }

    public void setConfigListener(ScannerListener mBleConfigListener) {
        this.configListener = mBleConfigListener;
    }

    /**
     * A call while scanning only logs, and the callback is not invoked then.
     */
    public void startScan(final ResultCallback callback) {
        if (scanning.get()) {
            Logger.debug("BLE", "USER", "already running!");
        } else {
            scanning.set(true);
            // Devices from an earlier scan are dropped without onDeviceRemove calls.
            devices.clear();
            registerReceiver();

            ResponseDispatcher.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    final int ret = nativeSender.startSearch();
                    // A nonzero native code leaves scanning false so a later startScan can retry;
                    // the raw code is mapped through getErrorConstById for the callback.
                    scanning.set(ret == 0);
                    if (callback != null) {
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(ErrorConst.getErrorConstById(ret));
                            }
                        });
                    }
                }
            });

            // drop devices that have not been seen for DEVICE_TIMEOUT_SEC seconds; a timer left by a
            // start whose native search failed is cancelled first
            if (scanTimer != null) {
                scanTimer.cancel();
            }
            // Daemon thread, so it does not keep the process alive; the first purge runs at once
            // and then every 1000 ms.
            scanTimer = new Timer(true);
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (BleUserScanner.this) {
                        Iterator<Map.Entry<String, BleConfigurableDevice>> it = devices.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, BleConfigurableDevice> item = it.next();

                            // A device last seen at 100000 ms is removed at the first tick where
                            // the current time is at least 115000 ms.
                            if (item.getValue().getTimestamp() + DEVICE_TIMEOUT_SEC * 1000 <= System.currentTimeMillis()) {
                                // The listener is told before the entry leaves the map, and it
                                // runs on the timer thread while this object's monitor is held.
                                if (configListener != null) {
                                    configListener.onDeviceRemove(item.getValue());
                                }
                                it.remove();
                            }
                        }
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Acts only while scanning is true; otherwise the callback is never invoked.
     */
    public void stopScan(final ResultCallback callback) {
        if (!scanning.get()) {
            Logger.debug("BLE", "USER", "not running!");
        } else {
            scanning.set(false);
            // Devices are dropped without onDeviceRemove calls, unlike the timer and Bluetooth-off
            // paths.
            devices.clear();
            unregisterReceiver();

            ResponseDispatcher.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    final int ret = nativeSender.stopSearch();
                    // A nonzero native stop code leaves scanning true.
                    scanning.set(ret != 0);
                    if (callback != null) {
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(ErrorConst.getErrorConstById(ret));
                            }
                        });
                    }
                }
            });
            // Cancelled right after posting, so the native stop may still be pending. A stop retried
            // after a failed native stop finds it cancelled already.
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
        }
    }

    /**
     * Any state other than STATE_ON, including the turning-on and turning-off states, removes and
     * announces every known device.
     */
    private synchronized void onBluetoothStateChanged(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                break;
            case BluetoothAdapter.STATE_OFF:
            default:
                // bluetooth is not on: report every known device as removed
                Iterator<Map.Entry<String, BleConfigurableDevice>> it = devices.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, BleConfigurableDevice> item = it.next();
                    if (configListener != null) {
                        configListener.onDeviceRemove(item.getValue());
                    }
                    it.remove();
                }
                devices.clear();
                break;
        }
    }

    /**
     * Registers only when a context is available and it is not registered yet; unregisterReceiver
     * uses the same lookup and unregisters only what is registered.
     */
    private void registerReceiver() {
        // Without a context, registration is skipped and receiverRegistered stays false, so a scan
        // still runs but Bluetooth-off events do not reach the map.
        Context context = ServiceContext.getInstance().getContext();
        if (context != null && !receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(bluetoothReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        Context context = ServiceContext.getInstance().getContext();
        if (context != null && receiverRegistered) {
            context.unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
    }
}
