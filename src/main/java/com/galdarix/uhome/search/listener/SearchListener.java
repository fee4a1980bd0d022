package com.galdarix.uhome.search.listener;

import com.galdarix.uhome.base.api.DeviceInfo;

/**
 * The devices that the search finds, updates and loses (with the reason).
 */
public interface SearchListener {
    void onDeviceAdded(DeviceInfo deviceInfo);

    void onDeviceUpdated(DeviceInfo deviceInfo);

    void onDeviceRemoved(DeviceInfo deviceInfo, int reason);
}
