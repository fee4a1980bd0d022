/*
 * Stand-in for the router's device-scan API, which can't be had: the one call the SDK makes. No
 * router answers here, so a scan finds no device; under Robolectric the native-core stand-in's
 * ShadowHiWifiManager answers from the simulated appliance.
 */
package com.galdarix.uhome.base.hiwifi;

import java.util.ArrayList;
import java.util.List;

public class HiWifiManager {

    public interface ScanCallback {
        void onScanResult(List<HiWifiDevice> devices);
    }

    public static HiWifiManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final HiWifiManager instance = new HiWifiManager();
    }

    public void scanDevices(ScanCallback callback) {
        callback.onScanResult(new ArrayList<HiWifiDevice>());
    }
}
