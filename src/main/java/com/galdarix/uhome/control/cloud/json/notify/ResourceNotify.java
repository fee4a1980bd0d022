package com.galdarix.uhome.control.cloud.json.notify;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.control.cloud.event.CloudEventRegistry;

/**
 * An event of a resource connection (its handle): "state" of the connection, "data" of a
 * subscribed resource (Base64), or another event (its code in status).
 */
public class ResourceNotify extends BasicNotify {
    @JsonField(name = "event")
    private String event;
    @JsonField(name = "handle")
    private long handle;
    @JsonField(name = "transId")
    private String transId;
    @JsonField(name = "status")
    private int status;
    @JsonField(name = "resName")
    private String resName;
    @JsonField(name = "data")
    private String data;

    @Override
    protected NotifyHandler getNotifyHandler() {
        return CloudEventRegistry.getInstance();
    }

    public String getEvent() {
        return event;
    }

    public long getHandle() {
        return handle;
    }

    public String getTransId() {
        return transId;
    }

    public int getStatus() {
        return status;
    }

    public String getResName() {
        return resName;
    }

    public String getData() {
        return data;
    }
}
