/*
 * Answer to SmartLinkErrInfoGetReq, holding one integer error number read from the smartlinkErrNo
 * key beside the common BasicResp fields.
 */
package com.galdarix.uhome.config.json.resp;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicResp;

/**
 * Why the device's last SmartLink configuration failed.
 */
public class SmartLinkErrInfoGetResp extends BasicResp {
    @JsonField(name = "smartlinkErrNo")
    private int smartlinkErrNo;

    public int getSmartlinkErrNo() {
        return smartlinkErrNo;
    }

    public void setSmartlinkErrNo(int smartlinkErrNo) {
        this.smartlinkErrNo = smartlinkErrNo;
    }
}
