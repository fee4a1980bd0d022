/*
 * Answer that names the configured device, read into this class for both smartlink_config_resp and
 * nopwd_config_resp.
 */
package com.galdarix.uhome.config.json.resp;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicResp;

/**
 * The end of a SmartLink configuration: the configured device.
 */
public class SmartLinkConfigResp extends BasicResp {
    @JsonField(name = "devId")
    private String devId;
    /**
     * ConfigManager's no-password path passes scm to the data-stream listener and devId to the
     * ConfigCallback.
     */
    @JsonField(name = "scm")
    private String scm;
    @JsonField(name = "usn")
    private String usn;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getScm() {
        return scm;
    }

    public void setScm(String scm) {
        this.scm = scm;
    }

    public String getUsn() {
        return usn;
    }

    public void setUsn(String usn) {
        this.usn = usn;
    }
}
