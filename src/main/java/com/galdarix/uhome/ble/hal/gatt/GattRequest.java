/*
 * Carries a connection-level step to GattHandler's handler thread. GattHandler sets only the mac,
 * so service, character and datas stay null on that path.
 */
package com.galdarix.uhome.ble.hal.gatt;

/**
 * GATT请求信息类
 *
 */
public class GattRequest {
    private String mac;
    private String service;
    private String character;
    private byte[] datas;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public byte[] getDatas() {
        return datas;
    }

    public void setDatas(byte[] datas) {
        this.datas = datas;
    }
}
