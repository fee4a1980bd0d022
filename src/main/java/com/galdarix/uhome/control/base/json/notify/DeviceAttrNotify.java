/*
 * Is the class a device_attr_notify package is read into: a device id and its attribute list.
 * getNotifyHandler names the shared DeviceNotifyManager, which hands devId and attrs, as parsed
 * and with the target pipe, to each listener's onAttributeChanged.
 */
package com.galdarix.uhome.control.base.json.notify;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.control.base.device.DeviceAttribute;
import com.galdarix.uhome.control.base.notify.DeviceNotifyManager;

import java.util.List;

/**
 * A pipe's report of a device's attributes, those that changed or all of them.
 */
public class DeviceAttrNotify extends BasicNotify {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "attrs")
    private List<DeviceAttribute> attrs;

    @Override
    protected NotifyHandler getNotifyHandler() {
        return DeviceNotifyManager.getInstance();
    }

    public String getDevId() {
        return devId;
    }

    public List<DeviceAttribute> getAttrs() {
        return attrs;
    }
}
