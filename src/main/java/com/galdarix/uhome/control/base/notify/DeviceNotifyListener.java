package com.galdarix.uhome.control.base.notify;

import com.galdarix.uhome.control.base.device.DeviceAlarm;
import com.galdarix.uhome.control.base.device.DeviceAttribute;
import com.galdarix.uhome.control.base.device.DeviceStatus;

import java.util.List;

/**
 * A device's alarms, changed attributes and state as a pipe reports them.
 */
public interface DeviceNotifyListener {
    void onAlarmChanged(int pipe, String deviceId, List<DeviceAlarm> alarms);

    void onAttributeChanged(int pipe, String deviceId, List<DeviceAttribute> attributes);

    void onStatusChanged(int pipe, String deviceId, DeviceStatus status, int errNo);
}
