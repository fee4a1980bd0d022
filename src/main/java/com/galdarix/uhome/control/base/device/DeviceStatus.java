package com.galdarix.uhome.control.base.device;

/**
 * A control device's connection state.
 */
public enum DeviceStatus {
    STATUS_UNCONNECT, STATUS_CONNECTING, STATUS_CONNECTED, STATUS_READY, STATUS_OFFLINE
}
