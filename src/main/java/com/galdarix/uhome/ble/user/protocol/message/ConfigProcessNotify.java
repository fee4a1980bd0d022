/*
 * Carries one configuration progress message decoded from JSON, with sn, state and error filled
 * from the keys of the same names. getNotifyHandler routes the message to ConfigProcessHandler,
 * which forwards the three values to the config listeners.
 */
package com.galdarix.uhome.ble.user.protocol.message;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.ble.user.notify.ConfigProcessHandler;

/**
 * BLE Config Process Notification
 *
 * sn : 配网序号
 * state : 配网状态
 * error : 配网错误码
 */
public class ConfigProcessNotify extends BasicNotify {

    @JsonField(name = "sn")
    private int sn;
    @JsonField(name = "state")
    private int state;
    @JsonField(name = "error")
    private int error;

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * Returning this handler singleton sends every decoded instance down the config progress path.
     * The handler casts the message back to this type, and this pairing keeps that cast valid.
     */
    @Override
    protected NotifyHandler getNotifyHandler() {
        return ConfigProcessHandler.getInstance();
    }

    @Override
    public String toString() {
        return "BleConfigProcessNotify{" +
                "sn=" + sn +
                ", state=" + state +
                ", error=" + error +
                '}';
    }
}
