package com.galdarix.uhome.search.device;

/**
 * The configurable devices that the router scan finds and loses.
 */
public interface DeviceListener {
    void onDeviceAdd(ConfigurableDevice device);

    void onDeviceRemove(ConfigurableDevice device);
}
