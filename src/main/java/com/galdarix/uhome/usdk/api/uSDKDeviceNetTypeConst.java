package com.galdarix.uhome.usdk.api;

/**
 * The pipe a device is controlled through: the local network, the cloud, or in-process.
 */
public enum uSDKDeviceNetTypeConst {
    NET_LOCAL("local"), NET_REMOTE("remote"), NET_NOUMENON("noumenon");

    private final String value;

    uSDKDeviceNetTypeConst(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
