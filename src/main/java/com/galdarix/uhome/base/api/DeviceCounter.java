/*
 * Counts distinct device ids in a concurrent set held by a lazily created singleton; adding an id
 * twice counts it once, and removing an absent id changes nothing.
 */
package com.galdarix.uhome.base.api;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The logical devices that the control services have registered.
 */
public class DeviceCounter {
    /**
     * Backed by ConcurrentHashMap, so a null id throws NullPointerException.
     */
    private final Set<String> devices = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static DeviceCounter getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceCounter instance = new DeviceCounter();
    }

    public void onDeviceAdded(String deviceId) {
        devices.add(deviceId);
    }

    public void onDeviceRemoved(String deviceId) {
        devices.remove(deviceId);
    }

    public int getCount() {
        return devices.size();
    }
}
