package com.galdarix.uhome.search.core;

import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.search.device.BleScanListener;
import com.galdarix.uhome.search.device.BleSearchDevice;
import com.galdarix.uhome.search.service.BleSearcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The discovery of devices around the phone: the BLE search (BleSearcher) of configurable
 * devices, each as a SearchDeviceInfo whose id is its BLE MAC and whose address is its device id.
 */
public class SearchManager {
    private SearchDeviceListener deviceListener;

    public static SearchManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SearchManager instance = new SearchManager();
    }

    private final BleScanListener bleListener = new BleScanListener() {
        @Override
        public void onDeviceAdd(BleSearchDevice device) {
            if (deviceListener != null) {
                deviceListener.onDeviceFound(toInfo(device));
            }
        }

        @Override
        public void onDeviceRemove(BleSearchDevice device, int reason) {
            if (deviceListener != null) {
                deviceListener.onDeviceLost(toInfo(device), reason);
            }
        }
    };

    private static SearchDeviceInfo toInfo(BleSearchDevice device) {
        return new SearchDeviceInfo(device.getId(), device.getDevice().getBleName(), device.getDevId(),
                device.getDevice().getTypeMain(), 0, device.getDevice().isApConnected(), 0, false);
    }

    public void setDeviceListener(SearchDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    /**
     * The BLE searcher's devices come to this discovery's listener from its start on.
     */
    public void startSearch(ResultCallback callback) {
        BleSearcher.getInstance().setScanListener(bleListener);
        BleSearcher.getInstance().startSearch(callback);
    }

    public void stopSearch(ResultCallback callback) {
        BleSearcher.getInstance().stopSearch(callback);
    }

    public List<SearchDeviceInfo> getDevices() {
        List<SearchDeviceInfo> devices = new ArrayList<SearchDeviceInfo>();
        for (BleSearchDevice device : BleSearcher.getInstance().getDevices()) {
            devices.add(toInfo(device));
        }
        return devices;
    }
}
