/*
 * Defines the contract for configurators: configDevice starts setup and reports through the
 * callback, and bindResult later reports whether binding succeeded.
 */
package com.galdarix.uhome.usdk.ble;

import com.galdarix.uhome.trace.api.TraceNode;

public abstract class DeviceConfigurator {
    public abstract void configDevice(ConfigInfo info, TraceNode[] nodes, ConfigCallback<ConfigResult, ConfigProgress> callback);

    public abstract void bindResult(ConfigInfo info, boolean result);
}
