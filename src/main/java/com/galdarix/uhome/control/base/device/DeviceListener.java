package com.galdarix.uhome.control.base.device;

import java.util.HashMap;
import java.util.List;

/**
 * A control device's state, changed attributes, alarms and sub-devices.
 */
public interface DeviceListener {
    void onDeviceStatusChanged(DeviceStatus status, int errNo);

    void onDeviceAttributeChange(HashMap<String, DeviceAttribute> changed);

    void onDeviceAlarm(List<DeviceAlarm> alarms);

    void onSubDeviceListChanged(List<AbsControlDevice> subDevices);
}
