package com.galdarix.uhome.usdk.api;

/**
 * The end of a configuration: its result, the configured device and its scm.
 */
public class APSmartConfigResult {
    private uSDKErrorConst resultError;
    private uSDKDevice device;
    private String scm;

    public uSDKErrorConst getResultError() {
        return resultError;
    }

    public void setResultError(uSDKErrorConst resultError) {
        this.resultError = resultError;
    }

    public uSDKDevice getDevice() {
        return device;
    }

    public void setDevice(uSDKDevice device) {
        this.device = device;
    }

    public String getScm() {
        return scm;
    }

    public void setScm(String scm) {
        this.scm = scm;
    }
}
