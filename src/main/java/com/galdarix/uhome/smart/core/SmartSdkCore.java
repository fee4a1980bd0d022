package com.galdarix.uhome.smart.core;

/**
 * The smart core: it holds the callback that its requests and events go to.
 */
public class SmartSdkCore {
    private volatile SmartDeviceCallback callback;

    public static SmartSdkCore getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SmartSdkCore instance = new SmartSdkCore();
    }

    public void registerCallback(SmartDeviceCallback callback) {
        this.callback = callback;
    }

    public SmartDeviceCallback getCallback() {
        return callback;
    }
}
