/*
 * Holds the identity of one device (id, uplusId, versions, key and old-id-rule flag) together with
 * an optional SmartDeviceListener. Each send and query method passes the device's devId and its
 * arguments straight to SmartDeviceService and leaves the result to the callback.
 */
package com.galdarix.uhome.smart.device;

import android.text.TextUtils;

import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.smart.device.listener.SmartDeviceListener;
import com.galdarix.uhome.smart.service.SmartDeviceService;

import java.util.List;

/**
 * 设备
 * 
 */
public class SmartDevice {

    /**
     * Kept upper-case whenever it is non-empty, because both constructors and the setter go
     * through setDevId.
     */
    private String devId;
    private String uplusId;
    private String swVersion;
    private String hwVersion;
    private String key;
    /** 是否使用老的devId规则 */
    private boolean oldDevIdRule;
    private SmartDeviceListener deviceListener;

    /**
     * Taken from the SmartDeviceService singleton once per instance; every send and query method
     * uses it.
     */
    private SmartDeviceService service = SmartDeviceService.getInstance();

    /**
     * Only used through this() by the public constructors, which leaves all fields at their
     * defaults before they are set.
     */
    private SmartDevice() {
    }

    public SmartDevice(String devId, String uplusId, String swVersion, String hwVersion, String key) {
        this();
        setDevId(devId);
        this.uplusId = uplusId;
        this.swVersion = swVersion;
        this.hwVersion = hwVersion;
        this.key = key;
    }

    /**
     * Same as the five-argument constructor, which leaves oldDevIdRule false; this one sets the
     * flag explicitly.
     */
    public SmartDevice(String devId, String uplusId, String swVersion, String hwVersion, String key, boolean isOldDevIdRule) {
        this();
        setDevId(devId);
        this.uplusId = uplusId;
        this.swVersion = swVersion;
        this.hwVersion = hwVersion;
        this.key = key;
        this.oldDevIdRule = isOldDevIdRule;
    }

    /**
     * 保存设备信息
     * 
     * @param datas 数据
     * @param callback 回调
     */
    public void sendPairs(List<DataPair> datas, ResultCallback callback) {
        // Passes the current devId, so calling setDevId first changes which device the data is
        // sent for; the call goes to reportStatus.
        service.reportStatus(devId, datas, callback);
    }

    /**
     * 上报主板原始数据
     * 
     * @param datas 数据
     * @param callback 回调
     */
    public void sendPairsRaw(List<DataPair> datas, ResultCallback callback) {
        // Forwards to reportAlarm with the same devId.
        service.reportAlarm(devId, datas, callback);
    }

    /**
     * 上传大数据
     * 
     * @param key 数据类型
     * @param data 数据内容
     * @param callback 回调
     */
    public void sendData(String key, String data, ResultCallback callback) {
        service.reportBigData(devId, key, data, callback);
    }

    /**
     * 查询状态
     * 
     * @param timeout 超时时间
     * @param callback 回调
     */
    public void queryStatus(int timeout, ResultCallback callback) {
        // The timeout is passed unchanged to bindWindow; this class does not check its range.
        service.bindWindow(devId, timeout, callback);
    }

    /**
     * 发送字节数据
     * 
     * @param key 数据类型
     * @param data 数据内容
     * @param callback 回调
     */
    public void sendBytes(String key, byte[] data, ResultCallback callback) {
        // The byte array is handed over as is, so changing it after the call may affect what the
        // service sends.
        service.businessUp(devId, key, data, callback);
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        // A null or empty id is stored unchanged; otherwise it is upper-cased, so "ab12" becomes
        // "AB12".
        if (!TextUtils.isEmpty(devId)) {
            devId = devId.toUpperCase();
        }
        this.devId = devId;
    }

    public String getUplusId() {
        return uplusId;
    }

    public void setUplusId(String uplusId) {
        this.uplusId = uplusId;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isOldDevIdRule() {
        return this.oldDevIdRule;
    }

    public void setOldDevIdRule(boolean isOldDevIdRule) {
        this.oldDevIdRule = isOldDevIdRule;
    }

    /**
     * The listener is only stored here; this class never calls it.
     */
    public SmartDeviceListener getDeviceListener() {
        return deviceListener;
    }

    public void setDeviceListener(SmartDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    @Override
    public String toString() {
        return "SmartDevice{" + "mDevId=" + devId + ", mUplusId=" + uplusId + ", mSwVersion=" + swVersion + ", mHwVersion="
                + hwVersion + ", mKey=" + key + ", isOldDevIdRule=" + oldDevIdRule + "}";
    }
}
