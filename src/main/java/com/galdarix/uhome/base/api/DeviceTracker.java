/*
 * Keeps the ids of currently seen devices in a concurrent set of a lazily created singleton, so
 * adds, removals and checks may come from different threads.
 */
package com.galdarix.uhome.base.api;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ids of the devices that the search currently sees.
 */
public class DeviceTracker {
    /**
     * Backed by ConcurrentHashMap, so a null id throws NullPointerException and repeated adds keep
     * one entry.
     */
    private final Set<String> online = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static DeviceTracker getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceTracker instance = new DeviceTracker();
    }

    public void addDevice(String deviceId) {
        online.add(deviceId);
    }

    public void removeDevice(String deviceId) {
        online.remove(deviceId);
    }

    public boolean contains(String deviceId) {
        return online.contains(deviceId);
    }
}
