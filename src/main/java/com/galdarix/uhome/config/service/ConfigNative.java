/*
 * Declares the native entry points for SmartLink and SoftAP configuration on top of BaseNative.
 * SmartLink start and stop report through int return codes, while SoftAP init and config throw
 * NativeException on refusal; softAPConfig takes its request as one JSON string.
 */
package com.galdarix.uhome.config.service;

import com.galdarix.uhome.base.service.BaseNative;
import com.galdarix.uhome.config.exception.NativeException;

/**
 * JNI bridge of the configuration module (SmartLink and SoftAP).
 */
public class ConfigNative extends BaseNative {

    @Override
    protected int getTo() {
        return 5;
    }

    public native int startConfig(int sn, String ssid, String bssid, String passwd, String devId, String localIp,
                                  Object[] typeIds, int security, int seedId, int timeout, int txTime);

    public native int stopConfig();

    public native void softAPInit() throws NativeException;

    public native int softAPUninit();

    public native int softAPConfig(String json) throws NativeException;
}
