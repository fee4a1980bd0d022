/*
 * Forwards the user-facing BLE search calls to the BleUserScanner singleton, logging each under
 * the BLE and USER tags. The listener set here is passed to the scanner's setConfigListener, and
 * the result callbacks pass unchanged to startScan and stopScan.
 */
package com.galdarix.uhome.ble.user.config;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.ble.user.service.BleUserScanner;

public class BleScanManager {

    /**
     * Taken once, when this singleton is created.
     */
    private BleUserScanner scanService = BleUserScanner.getInstance();

    public static BleScanManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static BleScanManager instance = new BleScanManager();
    }

    private BleScanManager() {
    }

    public void setScannerListener(ScannerListener bleScannerListener) {
        Logger.info("BLE", "USER", "setBleScannerListener");
        scanService.setConfigListener(bleScannerListener);
    }

    public void startSearch(ResultCallback callback) {
        Logger.info("BLE", "USER", "startSearch");
        scanService.startScan(callback);
    }

    public void stopSearch(ResultCallback callback) {
        Logger.info("BLE", "USER", "stopSearch");
        scanService.stopScan(callback);
    }
}
