package com.galdarix.uhome.base.api;

/**
 * A configured device: its id, the bind info it gave, and its type id.
 */
public class ConfigResult {
    private String devId;
    private String bindInfo;
    private String uplusId;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getBindInfo() {
        return bindInfo;
    }

    public void setBindInfo(String bindInfo) {
        this.bindInfo = bindInfo;
    }

    public String getUplusId() {
        return uplusId;
    }

    public void setUplusId(String uplusId) {
        this.uplusId = uplusId;
    }

    /**
     * The bind info, which the cloud bind sends as the device's key.
     */
    public String getName() {
        return bindInfo;
    }

    @Override
    public String toString() {
        return "ConfigResult{devId=" + devId + ", uplusId=" + uplusId + "}";
    }
}
