package com.galdarix.uhome.usdk.api.interfaces;

/**
 * Told when a device object is deleted.
 */
public interface IDeviceDelListener {
    void onDeviceDel(String deviceId);
}
