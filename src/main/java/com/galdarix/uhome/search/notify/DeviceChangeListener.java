package com.galdarix.uhome.search.notify;

import com.galdarix.uhome.base.api.DeviceInfo;

/**
 * The native search's reports of a device seen or gone.
 */
public interface DeviceChangeListener {
    void onDeviceUpdate(DeviceInfo deviceInfo);

    void onDeviceDelete(String deviceId, int reason);
}
