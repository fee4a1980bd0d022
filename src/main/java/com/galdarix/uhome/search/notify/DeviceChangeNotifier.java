/*
 * Dispatches the native search's reports through a single shared instance. handleNotify turns an
 * update package into a DeviceInfo and a delete package into its devId and reason, then calls each
 * registered listener in list order. The listeners sit in a copy-on-write list, so a listener
 * added or removed during a dispatch does not disturb that loop, which goes on over the list as it
 * was when it began.
 */
package com.galdarix.uhome.search.notify;

import com.galdarix.uhome.base.api.DeviceInfo;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.search.json.DeviceDeleteNotify;
import com.galdarix.uhome.search.json.DeviceUpdateNotify;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the native search's device reports to its listeners, on the thread that parsed them.
 */
public class DeviceChangeNotifier extends NotifyHandler {
    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<DeviceChangeListener>();

    public static DeviceChangeNotifier getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceChangeNotifier instance = new DeviceChangeNotifier();
    }

    /**
     * The contains check keeps a listener that is already in the list from being added again.
     * Without it, that listener would get every report twice.
     */
    public void addListener(DeviceChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void handleNotify(BasicNotify notify) {
        // A notify of any other type matches neither branch and is ignored.
        if (notify instanceof DeviceUpdateNotify) {
            notifyDeviceUpdate(((DeviceUpdateNotify) notify).toDeviceInfo());
        } else if (notify instanceof DeviceDeleteNotify) {
            notifyDeviceDelete(((DeviceDeleteNotify) notify).getDevId(), ((DeviceDeleteNotify) notify).getReason());
        }
    }

    /**
     * An exception from a listener leaves this loop, so the listeners after it miss that report.
     */
    public void notifyDeviceUpdate(DeviceInfo deviceInfo) {
        for (DeviceChangeListener l : listeners) {
            l.onDeviceUpdate(deviceInfo);
        }
    }

    public void notifyDeviceDelete(String deviceId, int reason) {
        for (DeviceChangeListener l : listeners) {
            l.onDeviceDelete(deviceId, reason);
        }
    }
}
