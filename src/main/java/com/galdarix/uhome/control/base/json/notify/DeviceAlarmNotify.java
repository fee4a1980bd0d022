/*
 * Is the class a device_alarm_notify package is read into: a device id and its alarm list.
 * getNotifyHandler names the shared DeviceNotifyManager, which passes devId and alarms, with the
 * notify's target pipe, to each listener's onAlarmChanged.
 */
package com.galdarix.uhome.control.base.json.notify;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.control.base.device.DeviceAlarm;
import com.galdarix.uhome.control.base.notify.DeviceNotifyManager;

import java.util.List;

/**
 * A pipe's report of a device's current alarms.
 */
public class DeviceAlarmNotify extends BasicNotify {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "alarms")
    private List<DeviceAlarm> alarms;

    @Override
    protected NotifyHandler getNotifyHandler() {
        return DeviceNotifyManager.getInstance();
    }

    public String getDevId() {
        return devId;
    }

    public List<DeviceAlarm> getAlarms() {
        return alarms;
    }
}
