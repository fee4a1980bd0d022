package com.galdarix.uhome.control.cloud.device;

/**
 * The data of a subscribed resource of a cloud device.
 */
public interface CloudDataReceiver {
    void onReceive(String resource, byte[] data);
}
