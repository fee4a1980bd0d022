/*
 * Forwards the user-facing BLE configuration calls to the service-layer manager that shares this
 * class's simple name. Each call is logged under the BLE and USER tags before it is delegated, and
 * no state is kept beyond the service reference.
 */
package com.galdarix.uhome.ble.user.config;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.ConfigProgress;
import com.galdarix.uhome.base.api.ConfigResult;
import com.galdarix.uhome.base.api.ProgressCallback;

public class BleConfigManager {

    /**
     * Written fully qualified because the service class has the same simple name as this class. It
     * is fetched once, when this singleton is built.
     */
    private com.galdarix.uhome.ble.user.service.BleConfigManager bleService = com.galdarix.uhome.ble.user.service.BleConfigManager.getInstance();

    public static BleConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static BleConfigManager instance = new BleConfigManager();
    }

    private BleConfigManager() {
    }

    public void startConfig(String bleMac, String ssid, String bssid, String password, String token,
                            String traceId, int timeout, ProgressCallback<ConfigProgress, ConfigResult> callback) {
        Logger.info("BLE", "USER", "startConfig");
        bleService.startConfig(bleMac, ssid, bssid, password, token, traceId, timeout, callback);
    }

    public void stopAllConfig() {
        Logger.info("BLE", "USER", "stopAllConfig");
        bleService.cancelConfig();
    }

    public void reportResult(String bleMac, int result) {
        Logger.info("BLE", "USER", "%s-%d", bleMac, result);
        bleService.setBindResult(bleMac, result);
    }
}
