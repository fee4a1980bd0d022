package com.galdarix.uhome.search.core;

/**
 * The devices that the discovery finds and loses (with the reason).
 */
public interface SearchDeviceListener {
    void onDeviceFound(SearchDeviceInfo deviceInfo);

    void onDeviceLost(SearchDeviceInfo deviceInfo, int reason);
}
