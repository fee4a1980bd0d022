package com.galdarix.uhome.base.json;

import com.galdarix.library.json.annotation.JsonField;

/**
 * The native core's answer to a request, matched to it by sn; errNo 0 is success, any other an
 * ErrorConst id.
 */
public class BasicResp {
    @JsonField(name = "sn")
    private int sn;
    @JsonField(name = "errNo")
    private int errNo;

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getErrNo() {
        return errNo;
    }

    public void setErrNo(int errNo) {
        this.errNo = errNo;
    }

    @Override
    public String toString() {
        return "sn=" + sn + ",errNo=" + errNo;
    }
}
