/*
 * Polls the HiWifi manager every five seconds for nearby devices whose SSID passes a filter, turns
 * them into configurable devices, and keeps an id-keyed map in step with each result. Additions
 * and removals go to one listener through the main-thread executor. startScan and stopScan run
 * their checks in a background task and pass the result code to an optional callback. A started
 * scan runs scanLoop in its own task until the scanning flag is cleared; loopActive, guarded by
 * the lock on this, keeps at most one loop alive. markRunning must be called before either.
 */
package com.galdarix.uhome.search.service;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.library.common.util.Converter;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.hiwifi.HiWifiDevice;
import com.galdarix.uhome.base.hiwifi.HiWifiManager;
import com.galdarix.uhome.search.device.ConfigurableDevice;
import com.galdarix.uhome.search.device.DeviceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@Deprecated
public class HiWifiScanner {
    private static final int SCAN_INTERVAL_MS = 5000;
    private AtomicBoolean scanning = new AtomicBoolean(false);
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * True from the moment a loop is started until that loop sees scanning cleared. It is a plain
     * boolean, read and written only while holding the lock on this.
     */
    private boolean loopActive = false;
    /**
     * Guarded by the lock on this through the synchronized methods.
     */
    private HashMap<String, ConfigurableDevice> devices = new HashMap<>();
    private DeviceListener deviceListener;

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    private HiWifiScanner() {
    }

    public static HiWifiScanner getInstance() {
        return HiWifiScannerHolder.instance;
    }

    public void markRunning() {
        running.set(true);
    }

    public void startScan(final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return checkAndStartScan();
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback != null)
                    callback.onResult(result);
                else {
                    Logger.warning("startScan callback is null,so give up callback");
                }
            }
        }.execute();
    }

    /**
     * Returns ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD on the main thread,
     * ERR_USDK_UNSTARTED before markRunning, and ERR_USDK_DEVICE_SCANNING while a loop is already
     * active. Otherwise it starts the loop, or keeps a still-active one, and returns RET_USDK_OK.
     */
    private ErrorConst checkAndStartScan() {
        ErrorConst ec;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("checkConditions error, this thread is UI Thread!");
            ec = ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        } else {
            if (!this.running.get()) {
                Logger.debug("SDK is not running");
                ec = ErrorConst.ERR_USDK_UNSTARTED;
            } else {
                synchronized (this) {
                    if (this.scanning.get()) {
                        return ErrorConst.ERR_USDK_DEVICE_SCANNING;
                    }
                    this.scanning.set(true);
                    // Example: stop and then start again during one 5000 ms sleep. loopActive is
                    // still true, so no second task is started, and the sleeping loop sees
                    // scanning set again and keeps polling.
                    if (this.loopActive) {
                        return ErrorConst.RET_USDK_OK;
                    }
                    this.loopActive = true;
                }
                AsyncTask2<Void, Void, Void> task = new AsyncTask2<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground2(Void... voids) {
                        Logger.debug("start scan ScanDevice");
                        HiWifiScanner.this.scanLoop();
                        Logger.debug("end scan ScanDevice");
                        return null;
                    }
                };
                task.execute();
                ec = ErrorConst.RET_USDK_OK;
            }
        }
        return ec;
    }

    private void scanLoop() {
        while (true) {
            // The exit check and the clearing of loopActive share the lock with checkAndStartScan,
            // so a start cannot see loopActive true for a loop that is already leaving. A stop
            // takes effect at the next check, after the current sleep.
            synchronized (this) {
                if (!this.scanning.get()) {
                    this.loopActive = false;
                    return;
                }
            }
            // Results go through syncDevices, which discards them once scanning has been cleared.
            HiWifiManager.getInstance().scanDevices(new HiWifiManager.ScanCallback() {
                @Override
                public void onScanResult(List<HiWifiDevice> hiWifiScanDevices) {
                    List<ConfigurableDevice> wifiDevices = CollectionUtil.filterAndConvert(hiWifiScanDevices, new CollectionUtil.Filter<HiWifiDevice>() {
                        @Override
                        public boolean accept(HiWifiDevice source) {
                            // Keeps only non-null devices with a non-empty devId and an SSID
                            // ending in "z".
                            return source != null
                                    && !TextUtils.isEmpty(source.getDevId())
                                    && !TextUtils.isEmpty(source.getSsid())
                                    && source.getSsid().endsWith("z");
                        }
                    }, new Converter<HiWifiDevice, ConfigurableDevice>() {
                        @Override
                        public ConfigurableDevice convert(HiWifiDevice source) {
                            return parseDevice(source.getSsid(), source.getDevId());
                        }
                    });
                    syncDevices(wifiDevices);
                }
            });
            // Sleeps a fixed interval whatever the scan took, so the gap between rounds is at
            // least 5000 ms.
            SystemClock.sleep(SCAN_INTERVAL_MS);
        }
    }

    private void notifyDeviceChanged(final ConfigurableDevice device, final boolean isAdd) {
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                if (deviceListener == null) {
                    Logger.warning("DeviceListener is null so give up this callback: <%s-%s>", device.getId(), isAdd);
                } else if (isAdd) {
                    deviceListener.onDeviceAdd(device);
                } else {
                    deviceListener.onDeviceRemove(device);
                }
            }
        });
    }

    public void stopScan(final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return checkAndStopScan();
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback != null)
                    callback.onResult(result);
                else {
                    Logger.warning("stopScan callback is null,so give up callback");
                }
            }
        }.execute();
    }

    /**
     * Shares the lock on this with syncDevices. Once scanning is cleared here, any later scan
     * result is dropped, and every stored device gets a remove notice before the map is emptied.
     */
    private synchronized ErrorConst checkAndStopScan() {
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
                scanning.set(false);
                // Here notifyDeviceChanged only enqueues and never touches the map, so iterating
                // the map directly does not change it mid-loop.
                for (ConfigurableDevice device : devices.values()) {
                    notifyDeviceChanged(device, false);
                }
                devices.clear();
                ec = ErrorConst.RET_USDK_OK;
            }
        }
        return ec;
    }

    public synchronized ArrayList<ConfigurableDevice> getDevices() {
        return new ArrayList<>(devices.values());
    }

    private synchronized void syncDevices(List<ConfigurableDevice> hiWifiScanDevices) {
        if (!this.scanning.get()) {
            return;
        }
        // Starts as a copy of all known devices; each one seen in this scan is taken out, so what
        // remains is what vanished. Example: known {A, B}, scan [B, C]: C is added and notified, B
        // is updated in place, and A is removed and notified.
        HashMap<String, ConfigurableDevice> cacheDevices = new HashMap<>(devices);
        Logger.debug("syncDevices hiWifiScanDevices <%s>", hiWifiScanDevices.toString());
        for (ConfigurableDevice scanDevice : hiWifiScanDevices) {
            ConfigurableDevice tmpDevice = devices.get(scanDevice.getId());
            if (tmpDevice == null) {
                devices.put(scanDevice.getId(), scanDevice);
                notifyDeviceChanged(scanDevice, true);
                continue;
            }
            cacheDevices.remove(tmpDevice.getId());
            // Changes are written into the stored object; no listener callback is sent for them.
            if (!tmpDevice.getDevId().equals(scanDevice.getDevId())) {
                Logger.debug("syncDevices %s devId change to %s", scanDevice.getId(), scanDevice.getDevId(), new Object[0]);
                tmpDevice.setDevId(scanDevice.getDevId());
            }
            if (!tmpDevice.getConfigType().equals(scanDevice.getConfigType())) {
                Logger.debug("syncDevices  %s ConfigType change to %s", scanDevice.getId(), scanDevice.getConfigType(), new Object[0]);
                tmpDevice.setConfigType(scanDevice.getConfigType());
            }
            if (tmpDevice.isSupportNoPwdConfig() != scanDevice.isSupportNoPwdConfig()) {
                Logger.debug("syncDevices %s SupportNoPwdConfig change to %s", scanDevice.getId(), scanDevice.isSupportNoPwdConfig());
                tmpDevice.setSupportNoPwdConfig(scanDevice.isSupportNoPwdConfig());
            }
        }
        // Devices missing from this round's result are removed from the map and reported as
        // removed.
        for (ConfigurableDevice tmpDevice : cacheDevices.values()) {
            devices.remove(tmpDevice.getId());
            notifyDeviceChanged(tmpDevice, false);
        }
        cacheDevices.clear();
    }

    public void markStopped() {
        running.set(false);
    }

    // Builds a device from a soft-AP SSID of the "U-" or "uplus-" form; other SSIDs give null.
    private ConfigurableDevice parseDevice(String ssid, String devId) {
        ConfigurableDevice device = null;
        // Example: "U-ABC1234" gives args "ABC1234", a type abbreviation of "ABC", a devId suffix
        // of "1234" and the whole SSID as id. Fewer than four characters after the prefix gives
        // null.
        if (ssid.startsWith("U-")) {
            String args = ssid.substring(2);
            if (args.length() < 4) {
                return null;
            }
            String manufacturer = "haier";
            String deviceTypeAb = args.substring(0, args.length() - 4);
            String devIdSuffix = args.substring(args.length() - 4, args.length());
            String version = "";
            String configType = "";
            String id = ssid;
            // configType is empty in this branch, so supportNoPwdConfig is always false here.
            boolean supportNoPwdConfig = configType.endsWith("z");
            device = new ConfigurableDevice(manufacturer, deviceTypeAb, devIdSuffix, version, configType, ssid, id, supportNoPwdConfig, devId);
        } else if (ssid.startsWith("uplus-")) {
            // Example: "uplus-m-t-1234-v2-z" splits into six parts: manufacturer "m", type "t",
            // suffix "1234", version "2" (first character dropped), configType "z", id
            // "uplus-m-t-1234-v2", and no-password config true.
            String[] args = ssid.split("-");
            if (args.length < 5 || args[4].length() < 1) {
                return null;
            }
            String manufacturer = args[1];
            String deviceTypeAb = args[2];
            String devIdSuffix = args[3];
            String version = args[4].substring(1);
            // Only a six-part SSID carries a config type, and its id drops that last part. Five
            // parts, or more than six, keep the whole SSID as id and an empty config type.
            String configType = args.length == 6 ? args[5] : "";
            String deviceId = args.length == 6 ? ssid.substring(0, ssid.lastIndexOf("-")) : ssid;
            boolean supportNoPwdConfig = configType.endsWith("z");
            device = new ConfigurableDevice(manufacturer, deviceTypeAb, devIdSuffix, version, configType, ssid, deviceId, supportNoPwdConfig, devId);
        }
        return device;
    }

    private static class HiWifiScannerHolder {
        private static HiWifiScanner instance = new HiWifiScanner();
    }
}
