/*
 * Answer to SoftapAplistGetReq, read into this class under softap_aplist_get_resp. Its first five
 * fields are the same values DeviceConfigInfo.setDeviceInfo takes, while apList holds ApInfo
 * entries whose integer encryption codes ApEncryptionType.fromValue can turn into the AccessPoint
 * form.
 */
package com.galdarix.uhome.config.json.resp;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.config.json.ApInfo;

import java.util.List;

/**
 * The device's info and the access points it sees.
 */
public class SoftapAplistGetResp extends BasicResp {
    @JsonField(name = "eProtocolVer")
    private String eProtocolVer;
    @JsonField(name = "typeId")
    private String typeId;
    /**
     * Once stored in DeviceConfigInfo, the MAC also serves as the device id.
     */
    @JsonField(name = "mac")
    private String mac;
    @JsonField(name = "ip")
    private String ip;
    @JsonField(name = "roomName")
    private String roomName;
    /**
     * Declared as a List of ApInfo, whereas DeviceConfigInfo.setDeviceInfo takes an ArrayList of
     * AccessPoint, so entries have to be converted one by one before they are handed over.
     */
    @JsonField(name = "apList")
    private List<ApInfo> apList;

    public String getEProtocolVer() {
        return eProtocolVer;
    }

    public void setEProtocolVer(String eProtocolVer) {
        this.eProtocolVer = eProtocolVer;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public List<ApInfo> getApList() {
        return apList;
    }

    public void setApList(List<ApInfo> apList) {
        this.apList = apList;
    }
}
