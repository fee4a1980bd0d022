/*
 * Starts and stops the scanner service by marking both HiWifiScanner and BleSearcher running or
 * stopped. The result is reported through MainThreadExecutor's worker queue rather than inside the
 * call.
 */
package com.galdarix.uhome.search.api;

import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.search.service.BleSearcher;
import com.galdarix.uhome.search.service.HiWifiScanner;

/**
 * The scanner service: while the SDK runs, the router scanner (HiWifiScanner) and the BLE searcher
 * (BleSearcher) take scan requests.
 */
public class ScannerManager {

    public static ScannerManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ScannerManager instance = new ScannerManager();
    }

    public void startService(ResultCallback callback) {
        // Both scanners are marked before the callback is queued, so when the callback runs, both
        // are already in the new state.
        HiWifiScanner.getInstance().markRunning();
        BleSearcher.getInstance().markRunning();
        post(callback);
    }

    public void stopService(ResultCallback callback) {
        HiWifiScanner.getInstance().markStopped();
        BleSearcher.getInstance().markStopped();
        post(callback);
    }

    private static void post(final ResultCallback callback) {
        // The callback always gets RET_USDK_OK, since nothing here can fail. Because it is queued,
        // it runs later and never inside startService or stopService.
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                // A null callback is allowed, and then nothing is reported.
                if (callback != null) {
                    callback.onResult(ErrorConst.RET_USDK_OK);
                }
            }
        });
    }
}
