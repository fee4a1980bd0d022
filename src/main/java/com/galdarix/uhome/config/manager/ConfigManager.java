package com.galdarix.uhome.config.manager;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.config.callback.ConfigCallback;
import com.galdarix.uhome.config.entity.DeviceConfigInfo;
import com.galdarix.uhome.config.entity.DeviceConfigInfoCallback;
import com.galdarix.uhome.config.service.ConfigDeviceService;
import com.galdarix.uhome.config.service.SoftApManager;

import java.util.ArrayList;

/**
 * The configuration module's entry: its service (SoftApManager's native init), SmartLink
 * (ConfigDeviceService) and SoftAP (SoftApManager) configurations.
 */
public class ConfigManager {

    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ConfigManager instance = new ConfigManager();
    }

    public void startService(ResultCallback callback) {
        ConfigDeviceService.getInstance();
        SoftApManager.getInstance().startService(callback);
    }

    public void stopService(ResultCallback callback) {
        SoftApManager.getInstance().stopService(callback);
    }

    public void softApConfig(DeviceConfigInfo info, boolean isSecurity, ResultCallback callback, DataStreamListener listener) {
        SoftApManager.getInstance().configDeviceBySoftAp(info, isSecurity, callback, listener);
    }

    public void getDeviceConfigInfo(DeviceConfigInfoCallback callback, DataStreamListener listener) {
        SoftApManager.getInstance().getSoftApDeviceConfigInfo(callback, listener);
    }

    public void getSmartLinkErrorInfo(ResultCallback callback, DataStreamListener listener) {
        SoftApManager.getInstance().getSmartLinkConfigErrorInfo(callback, listener);
    }

    public void smartLinkConfig(String ssid, String password, String deviceId, ArrayList<String> uplusIds, int timeout,
                                boolean isSecurity, ConfigCallback callback, DataStreamListener listener) {
        ConfigDeviceService.getInstance().startSmartLinkConfigFull(ssid, password, deviceId, uplusIds, timeout, isSecurity,
                callback, listener);
    }

    public void stopSmartLink(ResultCallback callback, DataStreamListener listener) {
        ConfigDeviceService.getInstance().stopSmartLinkConfig(callback, listener);
    }

    /**
     * The no-password configuration has no native part yet: it is refused.
     */
    public void noPasswordConfig(String deviceId, String uplusId, int timeout, final ConfigCallback callback,
                                 DataStreamListener listener) {
        Logger.error("CFG&BD", "NOPW", "no-password configuration is not supported");
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onConfigResult(null, ErrorConst.ERR_USDK_NOT_SUPPORT);
                }
            }
        });
    }

    /**
     * No no-password configuration can be running (noPasswordConfig refuses them), so there is
     * nothing to stop.
     */
    public void stopNoPasswordConfig(final ResultCallback callback, DataStreamListener listener) {
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(ErrorConst.RET_USDK_OK);
                }
            }
        });
    }
}
