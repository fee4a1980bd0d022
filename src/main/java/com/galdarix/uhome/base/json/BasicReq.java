package com.galdarix.uhome.base.json;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.request.RequestSender;

/**
 * A request to the native core. Its JSON package is {"name_req": {"sn": .., fields}}; RequestManager
 * gives it its sequence number and hands it to its native sender.
 */
public abstract class BasicReq {
    @JsonField(name = "sn")
    private int sn;
    private RequestSender nativeSender;

    public abstract String buildJson();

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public RequestSender getNativeSender() {
        return nativeSender;
    }

    public void setNativeSender(RequestSender nativeSender) {
        this.nativeSender = nativeSender;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{sn=" + sn + "}";
    }
}
