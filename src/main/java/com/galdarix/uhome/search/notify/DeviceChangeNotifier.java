package com.galdarix.uhome.search.notify;

import com.galdarix.uhome.base.api.DeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the native search's device reports to its listeners.
 */
public class DeviceChangeNotifier {
    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<DeviceChangeListener>();

    public static DeviceChangeNotifier getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceChangeNotifier instance = new DeviceChangeNotifier();
    }

    public void addListener(DeviceChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceChangeListener listener) {
        listeners.remove(listener);
    }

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
