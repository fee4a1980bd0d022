/*
 * Two connection states, each with a fixed numeric code: CONNECT is 1 and DISCONNECT is 2.
 */
package com.galdarix.uhome.ble.hal.gatt;

/**
 * 通讯状态
 *
 */
public enum ConnectState {
    /**
     * 通讯中
     */
    CONNECT(1),
    /**
     * 断开连接状态
     */
    DISCONNECT(2);

    private int code;

    ConnectState(int code){
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
