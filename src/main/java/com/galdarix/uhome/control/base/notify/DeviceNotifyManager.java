/*
 * Spreads the three device notifications to every registered DeviceNotifyListener. Each notify
 * class names this single instance as its handler; handleNotify sorts a notify by type and calls
 * the matching notify method, with the notify's target as the pipe number. Those public notify
 * methods can also be called directly to push an event without a parsed package.
 */
package com.galdarix.uhome.control.base.notify;

import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.control.base.device.DeviceAlarm;
import com.galdarix.uhome.control.base.device.DeviceAttribute;
import com.galdarix.uhome.control.base.device.DeviceStatus;
import com.galdarix.uhome.control.base.json.notify.DeviceAlarmNotify;
import com.galdarix.uhome.control.base.json.notify.DeviceAttrNotify;
import com.galdarix.uhome.control.base.json.notify.DeviceStatusNotify;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the pipes' device notifications to the control services, with the pipe (the module) that
 * sent them, on the thread that parsed them.
 */
public class DeviceNotifyManager extends NotifyHandler {
    /**
     * CopyOnWriteArrayList lets a listener be added while a notification is being delivered: each
     * loop walks the snapshot it started with, so a new listener sees only later events.
     */
    private final List<DeviceNotifyListener> listeners = new CopyOnWriteArrayList<DeviceNotifyListener>();

    /**
     * The JVM initializes the holder class once, on the first call, so the instance is created
     * lazily with no locking.
     */
    public static DeviceNotifyManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceNotifyManager instance = new DeviceNotifyManager();
    }

    /**
     * A listener already in the list (by equals) is not added again, so it gets each event once.
     */
    public void addListener(DeviceNotifyListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Any other notify type fails all three checks and is dropped. Example: a DeviceStatusNotify
     * to pipe 2 with status 3 reaches each listener as onStatusChanged(2, devId, STATUS_READY,
     * errNo).
     */
    @Override
    protected void handleNotify(BasicNotify notify) {
        if (notify instanceof DeviceStatusNotify) {
            DeviceStatusNotify n = (DeviceStatusNotify) notify;
            notifyStatus(n.getTo(), n.getDevId(), n.getStatus(), n.getErrNo());
        } else if (notify instanceof DeviceAttrNotify) {
            notifyAttributes(notify.getTo(), ((DeviceAttrNotify) notify).getDevId(), ((DeviceAttrNotify) notify).getAttrs());
        } else if (notify instanceof DeviceAlarmNotify) {
            notifyAlarms(notify.getTo(), ((DeviceAlarmNotify) notify).getDevId(), ((DeviceAlarmNotify) notify).getAlarms());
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
