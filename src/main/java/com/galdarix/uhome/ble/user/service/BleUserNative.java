/*
 * Declares the JNI entry points of the native BLE user library on top of BaseNative, and returns
 * the fixed value 9 from getTo. BleNativeSender is its user in this code.
 */
package com.galdarix.uhome.ble.user.service;

import com.galdarix.uhome.base.service.BaseNative;

public class BleUserNative extends BaseNative {

    @Override
    protected int getTo() {
        return 9;
    }

    public native void init();

    public native int startSearch();

    public native int stopSearch();

    /**
     * BleNativeSender passes the request's token as wakeupId and its traceId as ext.
     */
    public native int startConfig(int sn, String bleMac, String ssid, String bssid, String pwd, String wakeupId, String ext);

    public native void stopConfig(String bleMac);

    public native void stopAllConfig();

    public native int getLastErrorInfo(int sn, String bleMac);

    public native void stopGetLastErrorInfo(String bleMac);

    public native void setBindResult(String bleMac, int result);
}
