/*
 * Fronts every configuration method the module offers behind one lazily created singleton. Service
 * start and stop, SoftAP configuration, the SoftAP device-info read and the SmartLink error query
 * go to SoftApManager; SmartLink start and stop go to ConfigDeviceService. The no-password
 * configuration is handled here: its request goes through RequestManager with SoftApBridge as
 * sender, and an AtomicBoolean shared by its start and stop methods records whether one is still
 * waiting for an answer, so a stop with none running answers OK without sending anything.
 */
package com.galdarix.uhome.config.manager;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.request.RequestManager;
import com.galdarix.uhome.config.callback.ConfigCallback;
import com.galdarix.uhome.config.entity.DeviceConfigInfo;
import com.galdarix.uhome.config.entity.DeviceConfigInfoCallback;
import com.galdarix.uhome.config.json.ConfigProtocol;
import com.galdarix.uhome.config.json.req.NoPwdConfigReq;
import com.galdarix.uhome.config.json.req.NoPwdConfigStopReq;
import com.galdarix.uhome.config.json.resp.SmartLinkConfigResp;
import com.galdarix.uhome.config.service.ConfigDeviceService;
import com.galdarix.uhome.config.service.SoftApBridge;
import com.galdarix.uhome.config.service.SoftApManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The configuration module's entry: its service (SoftApManager's native init), SmartLink
 * (ConfigDeviceService), SoftAP (SoftApManager) and no-password configurations.
 */
public class ConfigManager {
    /**
     * Set just before the no-password request is sent and cleared only when its answer arrives;
     * the stop request does not clear it.
     */
    private final AtomicBoolean noPasswordRunning = new AtomicBoolean(false);

    /**
     * Registers the no-password answer classes once, when the singleton is built, so the first
     * noPasswordConfig answer can already be parsed as SmartLinkConfigResp.
     */
    private ConfigManager() {
        ConfigProtocol.registerNoPassword();
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the JVM builds the instance
     * once, lazily, without explicit locking.
     */
    private static class InstanceHolder {
        private static final ConfigManager instance = new ConfigManager();
    }

    public void startService(ResultCallback callback) {
        // Creates the ConfigDeviceService singleton before the SoftAP service starts; the returned
        // instance is not kept.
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
     * The no-password configuration goes through the router, over the module's JSON channel
     * (SoftApBridge); its answer names the configured device and gives its scm.
     */
    public void noPasswordConfig(String deviceId, String uplusId, int timeout, final ConfigCallback callback,
                                 final DataStreamListener listener) {
        // The timeout goes into the request body and also to RequestManager as the wait for its
        // answer.
        NoPwdConfigReq req = new NoPwdConfigReq(deviceId, uplusId, timeout);
        // Sent through SoftApBridge, the same sender the no-password stop request uses.
        req.setNativeSender(SoftApBridge.getInstance());
        if (listener != null) {
            // The listener hears of the request before it is sent, and hears onResponse later only
            // if an answer reaches onResponse.
            listener.onRequest();
        }
        // Marked running before sendRequest, so a stop issued while the request is in flight sends
        // a real stop request.
        noPasswordRunning.set(true);
        RequestManager.getInstance().sendRequest(req, timeout, new ResponseCallback() {
            @Override
            public void onResponse(BasicResp resp) {
                noPasswordRunning.set(false);
                // The cast holds because ConfigProtocol.registerNoPassword binds NoPwdConfigReq to
                // SmartLinkConfigResp.
                final SmartLinkConfigResp configResp = (SmartLinkConfigResp) resp;
                Logger.debug("CFG&BD", "NOPW", "no-password configuration errNo %d", configResp.getErrNo());
                if (listener != null) {
                    listener.onResponse(configResp.getErrNo(), configResp.getScm());
                }
                // The ConfigCallback is queued through MainThreadExecutor.startWorker() rather
                // than called inside onResponse, while the listener above is called directly.
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // The answer's errNo is mapped through ErrorConst.getErrorConstById,
                            // and devId is passed on as read.
                            callback.onConfigResult(configResp.getDevId(), ErrorConst.getErrorConstById(configResp.getErrNo()));
                        }
                    }
                });
            }
        });
    }

    /**
     * With no no-password configuration running there is nothing to stop, and it answers OK.
     */
    public void stopNoPasswordConfig(final ResultCallback callback, final DataStreamListener listener) {
        // With the flag clear, the callback still gets RET_USDK_OK through the same queue, but the
        // listener hears nothing.
        if (!noPasswordRunning.get()) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(ErrorConst.RET_USDK_OK);
                    }
                }
            });
            return;
        }
        NoPwdConfigStopReq req = new NoPwdConfigStopReq();
        req.setNativeSender(SoftApBridge.getInstance());
        if (listener != null) {
            listener.onRequest();
        }
        // No timeout is passed here, unlike the start request.
        RequestManager.getInstance().sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(final BasicResp resp) {
                if (listener != null) {
                    // The stop answer has no scm to pass on, so the listener gets null as its
                    // second argument.
                    listener.onResponse(resp.getErrNo(), null);
                }
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(ErrorConst.getErrorConstById(resp.getErrNo()));
                        }
                    }
                });
            }
        });
    }
}
