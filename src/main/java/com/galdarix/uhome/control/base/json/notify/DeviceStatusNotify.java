/*
 * Is the class a device_status_notify package is read into; DeviceNotifyManager hands its device
 * id, mapped status and errNo to each listener's onStatusChanged.
 */
package com.galdarix.uhome.control.base.json.notify;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.control.base.device.DeviceStatus;
import com.galdarix.uhome.control.base.notify.DeviceNotifyManager;

/**
 * A pipe's report of a device's connection state (the DeviceStatus ordinal) and its error.
 */
public class DeviceStatusNotify extends BasicNotify {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "status")
    private int status;
    @JsonField(name = "errNo")
    private int errNo;

    @Override
    protected NotifyHandler getNotifyHandler() {
        return DeviceNotifyManager.getInstance();
    }

    public String getDevId() {
        return devId;
    }

    /**
     * Maps the raw number to DeviceStatus by position, so the enum's order is part of the wire
     * format: 3 gives STATUS_READY, and a number below 0 or above 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public DeviceStatus getStatus() {
        return DeviceStatus.values()[status];
    }

    public int getErrNo() {
        return errNo;
    }
}
