/*
 * Holds one parsed "cloud_user_notify" package, and getNotifyHandler sends it to
 * CloudEventRegistry. The registry reads event to decide which of the other fields to pass on.
 */
package com.galdarix.uhome.control.cloud.json.notify;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.control.cloud.event.CloudEventRegistry;

import java.util.List;

/**
 * An event of the user's cloud connection: "state" (the CloudConnectionState ordinal), "info",
 * "bind" and "unbind" of a device, "token" no longer valid, "devices" (the user's device list).
 */
public class CloudUserNotify extends BasicNotify {
    /**
     * Selects the branch in CloudEventRegistry.onUserEvent. Fields that the event does not use
     * stay at their defaults.
     */
    @JsonField(name = "event")
    private String event;
    /**
     * This value is used as an index into CloudConnectionState.values(), so it must lie between 0
     * and 3.
     */
    @JsonField(name = "state")
    private int state;
    @JsonField(name = "info")
    private String info;
    @JsonField(name = "token")
    private String token;
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "typeId")
    private String typeId;
    @JsonField(name = "devices")
    private List<CloudDeviceInfo> devices;

    /**
     * This is how the package reaches CloudEventRegistry.handleNotify.
     */
    @Override
    protected NotifyHandler getNotifyHandler() {
        return CloudEventRegistry.getInstance();
    }

    public String getEvent() {
        return event;
    }

    public int getState() {
        return state;
    }

    public String getInfo() {
        return info;
    }

    public String getToken() {
        return token;
    }

    public String getDevId() {
        return devId;
    }

    public String getTypeId() {
        return typeId;
    }

    public List<CloudDeviceInfo> getDevices() {
        return devices;
    }
}
