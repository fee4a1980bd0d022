/*
 * Keeps a single process-wide cache of discovered devices in deviceMap, keyed by device id. The
 * cache is fed by DeviceChangeNotifier callbacks and each change is fanned out to the registered
 * SearchListeners. Starting and stopping the underlying search goes through SearchService on an
 * AsyncTask2 worker, and the running flag is kept under the instance lock. startService only
 * registers a connectivity receiver; the search itself is started by startServiceAsync. A
 * successful stop empties the cache and reports every cached device as removed.
 */
package com.galdarix.uhome.search.service;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.uhome.base.api.DeviceInfo;
import com.galdarix.uhome.base.api.DeviceTracker;
import com.galdarix.uhome.base.api.DeviceType;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.parser.DeviceTypeParser;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.search.json.SearchProtocol;
import com.galdarix.uhome.search.listener.SearchListener;
import com.galdarix.uhome.search.notify.DeviceChangeListener;
import com.galdarix.uhome.search.notify.DeviceChangeNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SearchService2 {

    /**
     * Written only inside the synchronized tryStartService and tryStopService; isRunning and
     * stopService read it without that lock.
     */
    private boolean running;

    /**
     * Plain ArrayList, so every read and write synchronizes on the list itself, and listener
     * callbacks run while that lock is held.
     */
    private List<SearchListener> listeners;

    /**
     * Non-null only between registerConnectivityReceiver and the unregister step in stopService,
     * which is how a second registration is avoided.
     */
    private NetworkChangeReceiver receiver;

    /**
     * Registered with DeviceChangeNotifier in the constructor for the lifetime of the singleton;
     * every notifier event is routed into the handle methods below.
     */
    DeviceChangeListener deviceListener = new DeviceChangeListener() {

        @Override
        public void onDeviceUpdate(DeviceInfo deviceInfo) {
            // Type info is parsed from the type id before the device is stored or handed to
            // listeners, so cached entries carry it.
            deviceInfo.setTypeInfo(DeviceTypeParser.parse(deviceInfo.getTypeId()));
            handleDeviceUpdate(deviceInfo);
        }

        @Override
        public void onDeviceDelete(String deviceId, int reason) {
            Logger.debug("notifyDeviceDelete mDeviceMap remove deviceId: " + deviceId);
            handleDeviceDelete(deviceId, reason);
        }
    };

    /**
     * Removes before notifying, so a second delete for the same id finds nothing, only logs, and
     * neither listeners nor DeviceTracker are told again.
     */
    private void handleDeviceDelete(String deviceId, int reason) {
        DeviceInfo deviceInfo = deviceMap.remove(deviceId);
        if (deviceInfo == null) {
            Logger.debug("device %s not found ,so ignore notifyDeviceDelete", deviceId);
        } else {
            synchronized (listeners) {
                for (SearchListener searchListener : listeners) {
                    searchListener.onDeviceRemoved(deviceInfo, reason);
                }
            }
            DeviceTracker.getInstance().removeDevice(deviceInfo.getDeviceId());
        }
    }

    /**
     * An id not yet in deviceMap becomes an add; for a known id, listeners get onDeviceUpdated
     * with the instance already held in deviceMap.
     */
    private void handleDeviceUpdate(DeviceInfo deviceInfo) {
        DeviceInfo device = deviceMap.get(deviceInfo.getDeviceId());
        if (device == null) {
            Logger.debug("handleDeviceUpdate mDeviceMap add deviceinfo: " + deviceInfo);
            addDevice(deviceInfo);
        } else {
            Logger.debug("handleDeviceUpdate mDeviceMap update deviceinfo: " + deviceInfo);
            synchronized (listeners) {
                for (SearchListener m : listeners) {
                    m.onDeviceUpdated(device);
                }
            }
        }

    }

    /**
     * The map and DeviceTracker are updated before listeners are called, so a listener calling
     * getDevice from onDeviceAdded finds the new entry.
     */
    private void addDevice(DeviceInfo deviceInfo) {
        deviceMap.put(deviceInfo.getDeviceId(), deviceInfo);
        DeviceTracker.getInstance().addDevice(deviceInfo.getDeviceId());
        synchronized (listeners) {
            for (SearchListener m : listeners) {
                m.onDeviceAdded(deviceInfo);
            }
        }
    }

    private SearchService searchController;

    /**
     * 缓存了所有的设备信息
     */
    private ConcurrentHashMap<String, DeviceInfo> deviceMap;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * guarantees the constructor runs once.
     */
    private static class InstanceHolder {
        private static SearchService2 instance = new SearchService2();
    }

    public static SearchService2 getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Gets the search controller and the cache ready before subscribing to DeviceChangeNotifier,
     * whose callbacks use both.
     */
    private SearchService2() {
        this.searchController = SearchService.getInstance();
        this.deviceMap = new ConcurrentHashMap<String, DeviceInfo>();
        SearchProtocol.register();// 注册sdk解析协议
        DeviceChangeNotifier.getInstance().addListener(deviceListener);
        listeners = new ArrayList<SearchListener>(3);
    }

    public boolean isRunning() {
        return running;
    }

    public void addListener(SearchListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(SearchListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Does nothing; startService relies on ServiceContext already holding a context.
     */
    public void init() {
    }

    /**
     * The callback must be non-null because onResult is called on it directly; without a context
     * from ServiceContext it reports ERR_INTERNAL.
     */
    public void startService(ResultCallback callback) {
        Context context = ServiceContext.getInstance().getContext();
        if (context != null) {
            registerConnectivityReceiver(context);
            callback.onResult(ErrorConst.RET_USDK_OK);
        } else {
            Logger.debug("SearchService please call init before startService ");
            callback.onResult(ErrorConst.ERR_INTERNAL);
        }
    }

    public void startServiceAsync(final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {

            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return tryStartService();
            }

            @Override
            protected void onPostExecute(ErrorConst ret) {
                if (callback == null) {
                    Logger.info("startService callback is null,so give up this callback.");
                } else {
                    callback.onResult(ret);
                }
            }
        }.execute();
    }

    /**
     * Synchronized so a start and a stop on two workers cannot interleave their check of running
     * with the controller call. A zero from startSearch sets running to true, and the code is
     * mapped through getErrorConstById. When already running it returns OK without calling the
     * controller again.
     */
    private synchronized ErrorConst tryStartService() {
        final ErrorConst ret;
        if (running) {
            Logger.debug("SearchService tryStartService already running");
            ret = ErrorConst.RET_USDK_OK;
        } else {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Logger.error("tryStartService error, this thread is UI Thread!");
                ret = ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
            } else {
                Logger.debug("SearchService tryStartService");
                int r = searchController.startSearch();
                running = (r == 0) ? true : false;
                Logger.debug("SearchService tryStartService ret %d.", r);
                ret = ErrorConst.getErrorConstById(r);
            }
        }

        return ret;
    }

    public void stopService(ResultCallback callback) {
        Context context = ServiceContext.getInstance().getContext();
        // With no context or nothing running, this reports OK without stopping the search. Unlike
        // startService, the callback may be null here.
        if (context == null || !running) {
            if (context != null && receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
            if (callback != null) {
                callback.onResult(ErrorConst.RET_USDK_OK);
            }
            Logger.debug("stopService service not running");
        } else {
            // The receiver is unregistered right after the asynchronous stop is queued, without
            // waiting for its result.
            stopServiceAsync(callback);
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    /**
     * tryStopService returns OK when nothing is running, so even then every cached device is
     * deleted and reported to listeners.
     */
    public void stopServiceAsync(final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return tryStopService();
            }

            @Override
            protected void onPostExecute(ErrorConst ret) {
                if (ErrorConst.RET_USDK_OK == ret) {
                    // The ids are copied first because handleDeviceDelete removes entries from
                    // deviceMap while the loop runs.
                    ArrayList<String> list = new ArrayList<String>(deviceMap.keySet());
                    for (String deviceId : list) {
                        Logger.debug("stopNativeService mDeviceMap remove deviceId: " + deviceId);
                        handleDeviceDelete(deviceId, 65537);
                    }
                }

                if (callback == null) {
                    Logger.info("stopService callback is null,so give up this callback.");
                } else {
                    callback.onResult(ret);
                }
            }
        }.execute();
    }

    /**
     * The start is issued whatever the stop returned; passing null means its result is only
     * logged.
     */
    public void restartService() {
        stopServiceAsync(new ResultCallback() {
            @Override
            public void onResult(ErrorConst sdkResult) {
                startServiceAsync(null);
            }
        });
    }

    /**
     * Scans the values and compares each device's own id rather than using the key lookup; a null
     * or empty id returns null without scanning.
     */
    public DeviceInfo getDevice(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            for (DeviceInfo d : deviceMap.values()) {
                if (deviceId.equals(d.getDeviceId())) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Mirrors tryStartService: zero from stopSearch clears running, any other code leaves it true,
     * and on the main looper's thread it refuses with the main-thread error.
     */
    private synchronized ErrorConst tryStopService() {
        final ErrorConst ret;
        if (!running) {
            Logger.debug("SearchService tryStopService already not running");
            ret = ErrorConst.RET_USDK_OK;
        } else {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Logger.error("tryStopService error, this thread is UI Thread!");
                ret = ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
            } else {
                Logger.debug("SearchService tryStopService");
                int r = searchController.stopSearch();
                Logger.debug("SearchService tryStopService ret %d.", r);
                running = (r == 0) ? false : true;
                ret = ErrorConst.getErrorConstById(r);
            }
        }

        return ret;
    }

    /**
     * A null list, or one containing ALL_TYPE, returns every cached device. Otherwise a device is
     * kept only if its non-null type is in the list, so an empty list yields an empty result. Each
     * call returns a new list.
     */
    public ArrayList<DeviceInfo> getDevices(ArrayList<DeviceType> deviceType) {
        if (deviceType != null && !deviceType.contains(DeviceType.ALL_TYPE)) {
            ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
            for (DeviceInfo device : deviceMap.values()) {
                if (device != null && device.getDeviceType() != null && deviceType.contains(device.getDeviceType())) {
                    devices.add(device);
                }
            }
            return devices;
        } else {
            ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
            devices.addAll(deviceMap.values());
            return devices;
        }
    }

    private void registerConnectivityReceiver(Context context) {
        // Each call unregisters any earlier receiver before creating a new one, and stopService
        // unregisters the one held in that field.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(receiver, filter);
    }
}
