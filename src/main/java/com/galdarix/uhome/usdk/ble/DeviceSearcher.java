/*
 * Waits for a freshly configured device to appear in uSDKDeviceManager and reports it through a
 * result callback. searchDevice polls the manager directly until a deadline. searchDeviceOnce
 * instead parks the callback in an expiring map keyed by device id. It starts a short poll only
 * when the search service reports the device as added, or at once if the service already knows it.
 * Entries are removed from the map before polling, so an entry taken out this way is no longer
 * there to be failed by eviction.
 */
package com.galdarix.uhome.usdk.ble;

import android.support.annotation.NonNull;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.base.api.DeviceInfo;
import com.galdarix.uhome.search.listener.SearchListener;
import com.galdarix.uhome.search.service.SearchService2;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKResultCallback;
import com.galdarix.uhome.usdk.api.uSDKDevice;
import com.galdarix.uhome.usdk.api.uSDKDeviceManager;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.support.ExpiringMap;

public class DeviceSearcher {
    /**
     * This poll window is used once the search service has seen the device. At 500 ms each sleep
     * is 100 ms, giving about five lookups.
     */
    static final long TIMEOUT_MS = 500L;

    /**
     * Holds the callbacks waiting for an add event, keyed by device id. When an entry's timeout
     * lapses, onEvicted fails it with ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE.
     */
    protected ExpiringMap<String, IuSDKResultCallback<uSDKDevice>> pendingCallbacks;

    private static class Holder {
        private static DeviceSearcher instance = new DeviceSearcher();
    }

    public static DeviceSearcher getInstance() {
        return Holder.instance;
    }

    /**
     * The constructor is protected to allow subclasses. init registers a single search listener
     * that stays in place for the instance's whole life.
     */
    protected DeviceSearcher() {
        init();
    }

    private void init() {
        pendingCallbacks = new ExpiringMap<String, IuSDKResultCallback<uSDKDevice>>(5) {
            @Override
            public void onEvicted(String devId, IuSDKResultCallback<uSDKDevice> callback) {
                if (callback != null) {
                    callback.onFail(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE);
                }
            }
        };

        SearchService2.getInstance().addListener(new SearchListener() {
            @Override
            public void onDeviceUpdated(DeviceInfo deviceInfo) {

            }

            @Override
            public void onDeviceAdded(DeviceInfo deviceInfo) {
                // Uses remove rather than get, so neither a later add event nor eviction can fire
                // this callback again.
                IuSDKResultCallback<uSDKDevice> callback = pendingCallbacks.remove(deviceInfo.getDeviceId());

                if (callback != null) {
                    Logger.debug(String.format("search model report device<%s> add after config", deviceInfo.getDeviceId()));
                    waitForDevice(deviceInfo.getDeviceId(), TIMEOUT_MS, callback);
                }
            }

            @Override
            public void onDeviceRemoved(DeviceInfo deviceInfo, int reason) {

            }
        });
    }

    /**
     * Polls the manager on a background thread until the device appears or the deadline passes.
     * Each sleep is a fifth of the timeout, capped at 200 ms: a 3000 ms timeout sleeps 200 ms, and
     * 500 ms sleeps 100 ms. An interrupted sleep is printed and polling carries on.
     */
    private void waitForDevice(@NonNull final String deviceId, long timeout, final IuSDKResultCallback<uSDKDevice> callback) {
        if (callback == null) {
            return;
        }
        final long endTime = timeout + System.currentTimeMillis();
        new AsyncTask2<Void, Void, uSDKDevice>() {
            @Override
            protected uSDKDevice doInBackground2(Void... voids) {
                uSDKDevice device = null;
                while (System.currentTimeMillis() < endTime) {
                    device = uSDKDeviceManager.getSingleInstance().getDevice(deviceId);
                    if (device != null) {
                        break;
                    } else {
                        try {
                            Thread.sleep(timeout / 5 > 200 ? 200 : timeout / 5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return device;
            }

            @Override
            protected void onPostExecute(uSDKDevice device) {
                // A null device means the deadline passed without the manager knowing the device.
                if (device == null) {
                    Logger.info("search model report device add but not find device in uSDKDeviceManager");
                    callback.onFail(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE);
                } else {
                    callback.onSuccess(device);
                }
            }
        }.execute();

    }

    /**
     * Posts the failure to the main-thread worker so it arrives asynchronously. A null callback is
     * ignored.
     */
    private void notifyFail(final uSDKErrorConst errorConst, final IuSDKResultCallback<uSDKDevice> callback) {
        if (callback != null) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    callback.onFail(errorConst);
                }
            });
        }
    }

    /**
     * A negative timeout fails straight away. Zero or more polls the manager directly, without
     * waiting for the search service.
     */
    public void searchDevice(@NonNull final String devId, long timeout, final IuSDKResultCallback<uSDKDevice> callback) {
        if (callback == null) {
            return;
        }

        if (timeout < 0) {
            notifyFail(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE, callback);
            return;
        }
        waitForDevice(devId, timeout, callback);
    }

    public void searchDeviceOnce(@NonNull final String devId, long timeout, final IuSDKResultCallback<uSDKDevice> callback) {

        if (callback == null) {
            return;
        }

        if (timeout < 0) {
            if (timeout < 0) {
                notifyFail(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE, callback);
                return;
            }
        } else {
            // putWithTimeout hands back any callback already parked for this id. That earlier
            // caller is failed with ERR_INTERNAL so it still gets an answer.
            IuSDKResultCallback<uSDKDevice> preCallback = pendingCallbacks.putWithTimeout(devId, callback, timeout);

            if (preCallback != null) {
                Logger.info(String.format("searchDevice %s once more but the last searchDevice have not a result", devId));

                notifyFail(uSDKErrorConst.ERR_INTERNAL, preCallback);
            }

            // Covers a device the search service already knows: the just-parked callback is taken
            // back out and polled at once instead of waiting for an add event.
            DeviceInfo deviceInfo = SearchService2.getInstance().getDevice(devId);
            if (deviceInfo != null) {
                IuSDKResultCallback<uSDKDevice> syncCallback = pendingCallbacks.remove(devId);
                // This is null when the listener or eviction has already taken the entry.
                if (syncCallback != null) {
                    Logger.debug("get searchDevice direct in the fun of searchDevice deviceId = %s", deviceInfo.getDeviceId());
                    waitForDevice(deviceInfo.getDeviceId(), TIMEOUT_MS, syncCallback);
                }
            }
        }
    }
}
