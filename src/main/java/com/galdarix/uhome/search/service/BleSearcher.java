/*
 * Collects Bluetooth LE devices reported by the shared scan manager into an id-keyed map and
 * forwards each add or remove to a single listener through the main-thread executor. The
 * constructor registers one scanner listener when the singleton is created. Adds and removes
 * update the map and then enqueue a callback, while updates are only logged. startSearch and
 * stopSearch run their checks in a background task and pass the result code to the caller's
 * callback. markRunning must be called first; until it is, both report ERR_USDK_UNSTARTED.
 */
package com.galdarix.uhome.search.service;

import android.os.Looper;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.ble.user.config.BleConfigurableDevice;
import com.galdarix.uhome.ble.user.config.BleScanManager;
import com.galdarix.uhome.ble.user.config.ScannerListener;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.request.RequestManager;
import com.galdarix.uhome.search.device.BleScanListener;
import com.galdarix.uhome.search.device.BleSearchDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class BleSearcher {
    /**
     * Set when a search starts and cleared on stop or on a failed start; the check-and-set in
     * checkAndStartSearch holds the lock on this.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Keyed by getId. Every read or write locks on the map itself, not on this, so map access
     * never waits on the start check.
     */
    private HashMap<String, BleSearchDevice> devices = new HashMap<>();
    private BleScanListener scanListener;

    public void setScanListener(BleScanListener scanListener) {
        this.scanListener = scanListener;
    }

    private BleSearcher() {
        BleScanManager.getInstance().setScannerListener(new ScannerListener() {
            @Override
            public void onDeviceAdd(BleConfigurableDevice device) {
                Logger.debug("", "", "notifyDeviceAdd device = %s", new Object[]{device.toString()});
                notifyDeviceChanged(toSearchDevice(device), true);
            }

            @Override
            public void onDeviceUpdate(BleConfigurableDevice device) {
                // Updates are only logged: the map keeps the object stored at add time and the
                // listener gets no callback.
                Logger.debug("", "", "notifyDeviceUpdate device = %s", new Object[]{device.toString()});
            }

            @Override
            public void onDeviceRemove(BleConfigurableDevice device) {
                Logger.debug("", "", "notifyDeviceRemove device = %s", new Object[]{device.toString()});
                notifyDeviceChanged(toSearchDevice(device), false);
            }
        });
    }

    public static BleSearcher getInstance() {
        return BleSearcherHolder.instance;
    }

    /**
     * Returns a snapshot, so callers can iterate it while scan callbacks keep changing the map.
     */
    public ArrayList<BleSearchDevice> getDevices() {
        synchronized (this.devices) {
            return new ArrayList<>(this.devices.values());
        }
    }

    private BleSearchDevice toSearchDevice(BleConfigurableDevice device) {
        return new BleSearchDevice(device);
    }

    public void markRunning() {
        this.running.set(true);
    }

    /**
     * Same result codes as stop: main-thread error, ERR_USDK_UNSTARTED before markRunning,
     * ERR_USDK_DEVICE_SCANNING while a search is active, else the scan manager's result (RET_USDK_OK
     * if it gives none in time).
     */
    private ErrorConst checkAndStartSearch() {
        ErrorConst ec;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("checkConditions error, this thread is UI Thread!");
            ec = ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        } else {
            if (!this.running.get()) {
                Logger.debug("SDK is not running");
                ec = ErrorConst.ERR_USDK_UNSTARTED;
            } else {
                // The check and the set happen under one lock, so of two concurrent starts only
                // one passes and the other gets ERR_USDK_DEVICE_SCANNING.
                synchronized (this) {
                    if (this.scanning.get()) {
                        return ErrorConst.ERR_USDK_DEVICE_SCANNING;
                    }
                    this.scanning.set(true);
                }
                synchronized (this.devices) {
                    // Results of an earlier search are dropped here without sending remove
                    // callbacks for them.
                    this.devices.clear();
                }
                // The scan manager's own result is awaited, for at most the request timeout, and
                // returned; on failure the scanning flag is cleared.
                final CountDownLatch latch = new CountDownLatch(1);
                // Starts as OK, so a timeout with no callback, or a callback with a null result,
                // counts as success.
                final AtomicReference<ErrorConst> startResult = new AtomicReference<>(ErrorConst.RET_USDK_OK);
                BleScanManager.getInstance().startSearch(new ResultCallback() {
                    @Override
                    public void onResult(ErrorConst errorConst) {
                        Logger.debug("startSearch ret = %s", errorConst);
                        if (errorConst != null) {
                            startResult.set(errorConst);
                        }
                        latch.countDown();
                    }
                });
                try {
                    // Blocks the worker thread for up to DEFAULT_TIMEOUT_SECONDS, which is why a
                    // call on the main thread is refused. After an interrupt the flag is restored
                    // and whatever result has been set so far is used.
                    latch.await(RequestManager.DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ec = startResult.get();
                if (ec != ErrorConst.RET_USDK_OK) {
                    this.scanning.set(false);
                }
            }
        }
        return ec;
    }

    private void notifyDeviceChanged(final BleSearchDevice device, final boolean isAdd) {
        synchronized (this.devices) {
            if (isAdd) {
                // An add whose id is already present replaces the stored device, and the listener
                // still gets another onDeviceAdd.
                this.devices.put(device.getId(), device);
            } else {
                this.devices.remove(device.getId());
            }
        }
        // scanListener is read when the runnable runs, not when the event arrives, so a listener
        // set in between receives the callback.
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                if (scanListener == null) {
                    Logger.warning("DeviceListener is null so give up this callback: <%s-%s>", device.getDevId(), isAdd);
                } else if (isAdd) {
                    scanListener.onDeviceAdd(device);
                } else {
                    // Removals are reported with a reason value of 0.
                    scanListener.onDeviceRemove(device, 0);
                }
            }
        });
    }

    private ErrorConst checkAndStopSearch() {
        Logger.debug("stop scan ScanDevice");
        ErrorConst ec;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("checkConditions error, this thread is UI Thread!");
            ec = ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        } else {
            if (!this.running.get()) {
                Logger.debug("SDK is not running");
                ec = ErrorConst.ERR_USDK_UNSTARTED;
            } else {
                this.scanning.set(false);
                // Passing a null callback means the manager's stop result is not awaited. Once the
                // SDK is running, stop reports OK.
                BleScanManager.getInstance().stopSearch(null);
                // Devices are copied first because notifyDeviceChanged removes entries from devices,
                // which would break a direct iteration over the map.
                List<BleSearchDevice> devList;
                synchronized (devices) {
                    devList = new ArrayList<>(devices.values());
                }
                for (BleSearchDevice dev : devList) {
                    notifyDeviceChanged(dev, false);
                }
                ec = ErrorConst.RET_USDK_OK;
            }
        }
        return ec;
    }

    public void markStopped() {
        this.running.set(false);
    }

    /**
     * A null callback is allowed; the result is then only logged.
     */
    public void startSearch(final ResultCallback callback) {
        AsyncTask2<Void, Void, ErrorConst> task = new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return checkAndStartSearch();
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback != null)
                    callback.onResult(result);
                else {
                    Logger.warning("startScan callback is null,so give up callback");
                }
            }
        };
        task.execute();
    }

    public void stopSearch(final ResultCallback callback) {
        AsyncTask2<Void, Void, ErrorConst> task = new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return checkAndStopSearch();
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback != null)
                    callback.onResult(result);
                else {
                    Logger.warning("stopScan callback is null,so give up callback");
                }
            }
        };
        task.execute();
    }

    private static class BleSearcherHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and class
         * initialisation guarantees it is built only once.
         */
        private static BleSearcher instance = new BleSearcher();
    }
}
