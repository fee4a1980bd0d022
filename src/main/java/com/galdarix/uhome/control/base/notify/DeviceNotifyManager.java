package com.galdarix.uhome.control.base.notify;

import com.galdarix.uhome.control.base.device.DeviceAlarm;
import com.galdarix.uhome.control.base.device.DeviceAttribute;
import com.galdarix.uhome.control.base.device.DeviceStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the pipes' device notifications to the control services.
 */
public class DeviceNotifyManager {
    private final List<DeviceNotifyListener> listeners = new CopyOnWriteArrayList<DeviceNotifyListener>();

    public static DeviceNotifyManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceNotifyManager instance = new DeviceNotifyManager();
    }

    public void addListener(DeviceNotifyListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyAlarms(int pipe, String deviceId, List<DeviceAlarm> alarms) {
        for (DeviceNotifyListener l : listeners) {
            l.onAlarmChanged(pipe, deviceId, alarms);
        }
    }

    public void notifyAttributes(int pipe, String deviceId, List<DeviceAttribute> attributes) {
        for (DeviceNotifyListener l : listeners) {
            l.onAttributeChanged(pipe, deviceId, attributes);
        }
    }

    public void notifyStatus(int pipe, String deviceId, DeviceStatus status, int errNo) {
        for (DeviceNotifyListener l : listeners) {
            l.onStatusChanged(pipe, deviceId, status, errNo);
        }
    }
}
