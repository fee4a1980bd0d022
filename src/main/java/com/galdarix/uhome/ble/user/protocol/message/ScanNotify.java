/*
 * Carries one BLE search result decoded from JSON, with each field filled from the key named in
 * its JsonField annotation. getNotifyHandler sends the message to ScanNotifyHandler. That handler
 * reads the MAC, name, device id, type codes and the three integer flags and forwards them as a
 * device-found event. A MAC passed through setBleMac is stored in upper case.
 */
package com.galdarix.uhome.ble.user.protocol.message;

import android.text.TextUtils;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.ble.user.notify.ScanNotifyHandler;

/**
 * BLE Device Scan Notification
 *
 * errNo 错误代码
 * errInfo 错误描述
 * bleMac 蓝牙Mac
 * bleName 蓝牙名称
 * typeMain 大类
 * typeMinor 小类
 * isConfigurable 设备是否可配置 取值为1时表示可配置
 * isApConnected 设备是否为ap连接状态 取值为1时表示是ap连接状态
 * isSelfBound 本地是否已绑定该设备 取值为1时表示本地已绑定该设备
 */
public class ScanNotify extends BasicNotify {

    /**
     * The shown scan handler forwards neither this code nor errInfo; they appear only through the
     * getters and toString.
     */
    @JsonField(name = "errNo")
    private int errNo;
    @JsonField(name = "errInfo")
    private String errInfo;
    @JsonField(name = "bleMac")
    private String bleMac;
    @JsonField(name = "bleName")
    private String bleName;
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "typeMain")
    private int typeMain;
    @JsonField(name = "typeMinor")
    private int typeMinor;
    /**
     * Kept as the raw int. ScanNotifyHandler treats only 1 as true, and the same holds for
     * isApConnected and isSelfBound.
     */
    @JsonField(name = "isConfigurable")
    private int isConfigurable;
    @JsonField(name = "isApConnected")
    private int isApConnected;
    @JsonField(name = "isSelfBound")
    private int isSelfBound;

    /**
     * Ties this message type to its handler. The handler casts the notify back to ScanNotify, so
     * this pairing keeps that cast valid.
     */
    @Override
    protected NotifyHandler getNotifyHandler() {
        return ScanNotifyHandler.getInstance();
    }

    public int getErrNo() {
        return errNo;
    }

    public void setErrNo(int errNo) {
        this.errNo = errNo;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }

    public String getBleMac() {
        return bleMac;
    }

    public void setBleMac(String bleMac) {
        // TextUtils.isEmpty is true for null and for a zero-length string, so those are stored
        // unchanged rather than failing on toUpperCase. Anything else is uppercased; for example,
        // aa:bb becomes AA:BB.
        if (!TextUtils.isEmpty(bleMac)) {
            bleMac = bleMac.toUpperCase();
        }
        this.bleMac = bleMac;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public int getTypeMain() {
        return typeMain;
    }

    public void setTypeMain(int typeMain) {
        this.typeMain = typeMain;
    }

    public int getTypeMinor() {
        return typeMinor;
    }

    public void setTypeMinor(int typeMinor) {
        this.typeMinor = typeMinor;
    }

    public int getIsConfigurable() {
        return isConfigurable;
    }

    public void setIsConfigurable(int isConfigurable) {
        this.isConfigurable = isConfigurable;
    }

    public int getIsApConnected() {
        return isApConnected;
    }

    public void setIsApConnected(int isApConnected) {
        this.isApConnected = isApConnected;
    }

    public int getIsSelfBound() {
        return isSelfBound;
    }

    public void setIsSelfBound(int isSelfBound) {
        this.isSelfBound = isSelfBound;
    }

    @Override
    public String toString() {
        // Labels the output BleScannerNotify, so log lines from ScanNotifyHandler show that name
        // rather than the class name.
        return "BleScannerNotify{" +
                "errNo=" + errNo +
                ", errInfo=" + errInfo +
                ", bleMac=" + bleMac +
                ", bleName=" + bleName +
                ", devId=" + devId +
                ", typeMain=" + typeMain +
                ", typeMinor=" + typeMinor +
                ", isConfigurable=" + isConfigurable +
                ", isApConnected=" + isApConnected +
                ", isSelfBound=" + isSelfBound +
                '}';
    }
}
