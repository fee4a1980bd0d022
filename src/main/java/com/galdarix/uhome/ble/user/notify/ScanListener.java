package com.galdarix.uhome.ble.user.notify;

/**
 * Receives scan events from ScanNotifyDispatcher. The three flags arrive as booleans, already
 * converted from ints where only 1 means true.
 */
public interface ScanListener {

    /**
     * 设备通知
     *
     * @param bleMac
     * @param bleName
     * @param devId
     * @param typeMain
     * @param typeMinor
     * @param isConfigurable
     * @param isApConnected
     * @param isSelfBound
     */
    void onDeviceFound(String bleMac, String bleName, String devId, int typeMain, int typeMinor,
                       boolean isConfigurable, boolean isApConnected, boolean isSelfBound);

    /**
     * @param deviceId 设备ID
     */
    void onDeviceRemoved(String deviceId);
}
