/*
 * Gson model of a cloud answer: the retCode and retInfo status, an accessToken and the account's
 * device list, each filled from the JSON key matching the field name.
 */
package com.galdarix.uhome.account.model;

import com.galdarix.uhome.account.model.uacmodel.UacDevice;

/**
 * The cloud's answer (a Gson model: field names are the JSON keys).
 */
public class RespModel {
    private String retCode;
    private String retInfo;
    private String accessToken;
    /**
     * Stays null when the answer has no devices key.
     */
    private UacDevice[] devices;

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public UacDevice[] getDevices() {
        return devices;
    }
}
