package com.galdarix.uhome.usdk.api;

/**
 * Whether the device talks to the SDK encrypted.
 */
public enum uSDKDeviceSecurityConst {
    UNSAFE, SAFE, UNKNOWN
}
