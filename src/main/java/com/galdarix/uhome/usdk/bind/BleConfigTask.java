/*
 * A Bluetooth configuration task: startConfig and reportResult both delegate to
 * BleDeviceConfigurator with this task's BleConfigInfo. The builder turns the collected base
 * values plus a BLE MAC into that info.
 */
package com.galdarix.uhome.usdk.bind;

import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.usdk.ble.BleConfigInfo;
import com.galdarix.uhome.usdk.ble.BleDeviceConfigurator;
import com.galdarix.uhome.usdk.ble.ConfigCallback;
import com.galdarix.uhome.usdk.ble.ConfigProgress;
import com.galdarix.uhome.usdk.ble.ConfigResult;

/**
 * 表示蓝牙配网设备请求
 */
public final class BleConfigTask extends BaseConfigTask {

    private BleConfigTask(BleConfigInfo configInfo, String token, String name, int timeout) {
        super(configInfo, token, name, timeout);
    }

    @Override
    protected void startConfig(TraceNode[] nodes, ConfigCallback<ConfigResult, ConfigProgress> callback) {
        // The callback is BindManager's, so its onResult decides whether the cloud bind runs.
        BleDeviceConfigurator.getInstance().configDevice(configInfo, nodes, callback);
    }

    @Override
    public void reportResult(boolean result) {
        BleDeviceConfigurator.getInstance().bindResult(configInfo, result);
    }

    /**
     * BleConfigTask的构造器
     */
    public final static class Builder extends BaseBuilder<Builder> {
        private String bleMac;

        public Builder setBleMac(String bleMac) {
            this.bleMac = bleMac;
            return this;
        }

        public BleConfigTask build() {
            // Token and timeout go into both the BleConfigInfo and the task; builder fields that
            // were never set reach BleConfigInfo as null or 0.
            BleConfigInfo.Builder configInfoBuilder =
                new BleConfigInfo.Builder().setDevice(configurableDevice).setType(1)
                    .setWifiCredentials(ssid, bssid, password).setTimeout(timeout).setBleMac(bleMac)
                    .setTraceNode(csNode).setToken(token);

            return new BleConfigTask(configInfoBuilder.build(), token, name, timeout);
        }
    }
}
