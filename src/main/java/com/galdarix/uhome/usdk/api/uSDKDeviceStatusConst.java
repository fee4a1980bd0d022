package com.galdarix.uhome.usdk.api;

/**
 * A device's connection state as the app sees it (the control device's DeviceStatus).
 */
public enum uSDKDeviceStatusConst {
    STATUS_UNCONNECT, STATUS_CONNECTING, STATUS_CONNECTED, STATUS_READY, STATUS_OFFLINE;

    /**
     * STATUS_UNCONNECT for a name of no state.
     */
    public static uSDKDeviceStatusConst getInstance(String name) {
        for (uSDKDeviceStatusConst s : values()) {
            if (s.name().equals(name)) {
                return s;
            }
        }
        return STATUS_UNCONNECT;
    }
}
