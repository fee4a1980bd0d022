package com.galdarix.uhome.smart.device.listener;

/**
 * The smart-device service's cloud state, its devices added and removed, and the auth tokens it
 * receives.
 */
public interface DeviceManagerListener {
    void onStateChange(int cloudState);

    void onDeviceAdd(String devId);

    void onDeviceRemove(String devId);

    void onAuthToken(int operateType, String token);
}
