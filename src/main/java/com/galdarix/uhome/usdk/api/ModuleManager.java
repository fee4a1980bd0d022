/*
 * Holds the registered device modules in one list guarded by the instance's lock: register
 * appends, duplicates included, and unregisterAll empties it. The one shared instance comes from
 * getInstance.
 */
package com.galdarix.uhome.usdk.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules registered while the SDK runs.
 */
public class ModuleManager {
    private final List<DeviceModule> modules = new ArrayList<DeviceModule>();

    public static ModuleManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ModuleManager instance = new ModuleManager();
    }

    public synchronized void register(DeviceModule module) {
        modules.add(module);
    }

    public synchronized void unregisterAll() {
        modules.clear();
    }
}
