/*
 * Runs one BLE configuration at a time and turns its outcome into a single result callback.
 * startConfig validates the arguments into a BleConfigReq, hands it to RequestManager with the
 * native sender attached, and waits for onResponse or onError. Meanwhile native progress arrives
 * through the registered ConfigNotifier, which forwards state changes to the current callback and
 * records the latest native error. The configuring flag and configCallback are shared by these
 * paths and are reset in notifyConfigResult, which queues the result on MainThreadExecutor's
 * worker. Stop and bind-result calls are posted to the response dispatcher's handler rather than
 * run on the caller's thread.
 */
package com.galdarix.uhome.ble.user.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.ble.hal.jni.JniRequestRegistry;
import com.galdarix.uhome.ble.user.protocol.ProtocolRegistry;
import com.galdarix.uhome.ble.user.config.request.BleConfigReq;
import com.galdarix.uhome.ble.user.config.response.BleConfigResp;
import com.galdarix.uhome.ble.user.notify.ConfigNotifier;
import com.galdarix.uhome.ble.user.notify.ConfigNotifyDispatcher;
import com.galdarix.uhome.base.api.ConfigProgress;
import com.galdarix.uhome.base.api.ConfigResult;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ProgressCallback;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.request.RequestManager;
import com.galdarix.uhome.base.request.ResponseDispatcher;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BleConfigManager {
    /**
     * Callback of the run in progress; set only after the request passes validation and reset to
     * null on every result, so progress events outside a run are dropped.
     */
    private ProgressCallback<ConfigProgress, ConfigResult> configCallback;
    /**
     * Latest native state, reset to 0 for each run; used to suppress repeated progress reports for
     * the same state.
     */
    private AtomicInteger lastState;
    /**
     * Latest native error code; 0 is treated as no error reported when a failed server response
     * has to be mapped.
     */
    private AtomicInteger lastError;
    private BleNativeSender nativeSender;
    /**
     * True from an accepted startConfig until a result is delivered or a posted cancelConfig runs
     * on the handler.
     */
    private AtomicBoolean configuring;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static BleConfigManager instance = new BleConfigManager();
    }

    public static BleConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Construction also sets up the JNI registry, registers the config protocols, constructs the
     * native sender singleton and subscribes to native config progress.
     */
    private BleConfigManager() {
        JniRequestRegistry.getInstance().init();
        lastState = new AtomicInteger(0);
        lastError = new AtomicInteger(0);
        nativeSender = BleNativeSender.getInstance();
        ProtocolRegistry.registerConfigProtocols();

        ConfigNotifier bleConfigNotifier = new ConfigNotifier() {
            @Override
            public void onConfigProgress(int sn, int nState, int nError) {
                // report only state changes, and only while a configuration is running
                if (lastState.get() != nState && configCallback != null) {
                    configCallback.onProgress(new ConfigProgress(nState));
                }

                // Stored after the comparison above, so each notification is compared with the
                // previous one; states 1, 1, 2 after a reset to 0 produce progress for 1 and 2
                // only.
                lastError.set(nError);
                lastState.set(nState);
            }
        };

        ConfigNotifyDispatcher.getInstance().addNotifier(bleConfigNotifier);
        configuring = new AtomicBoolean(false);
    }

    public void startConfig(String bleMac, String ssid, String bssid, String password, String token,
                            String traceId, int timeout, final ProgressCallback<ConfigProgress, ConfigResult> callback) {

        final ConfigResult result = new ConfigResult();
        // A start while another is running fails at once with ERR_INTERNAL; notifyConfigResult
        // also resets configuring and configCallback, which are shared with the run in progress.
        if (configuring.get()) {
            notifyConfigResult(ErrorConst.ERR_INTERNAL, result, callback);
        } else {

            // Set before validation; a validation failure resets it through notifyConfigResult.
            configuring.set(true);

            BleConfigReq configReq = new BleConfigReq();

            try {
                configReq.setBleMac(bleMac);
                configReq.setSsid(ssid);
                configReq.setBssid(bssid);
                configReq.setPassword(password);
                configReq.setToken(token);
                configReq.setTraceId(traceId);
                // Attaches the native sender, whose sendReq unpacks these fields into the native
                // startConfig call.
                configReq.setNativeSender(nativeSender);
            } catch (Exception e) {
                e.printStackTrace();
                notifyConfigResult(ErrorConst.ERR_USDK_INVALID_PARAM, result, callback);
                return;
            }

            // Published and reset only after validation, so a rejected call never receives
            // progress events.
            configCallback = callback;
            lastState.set(0);
            lastError.set(0);

            RequestManager.getInstance().sendRequest(configReq, timeout, new ResponseCallback() {

                AtomicBoolean timedOut = new AtomicBoolean(false);

                @Override
                public void onResponse(BasicResp resp) {

                    // The cast relies on the response for this request being a BleConfigResp.
                    BleConfigResp bleConfigResp = (BleConfigResp) resp;

                    Logger.debug("BLE", "USER", "ble config .server True errNo is %d", bleConfigResp.getErrNo());

                    ErrorConst errorConst;
                    // errNo 0 is success, and only then are device id, bind info and uplusId
                    // copied into the result.
                    if (bleConfigResp.getErrNo() == 0) {
                        errorConst = ErrorConst.RET_USDK_OK;
                        result.setBindInfo(bleConfigResp.getBindInfo());
                        result.setDevId(bleConfigResp.getDevId());
                        result.setUplusId(bleConfigResp.getUplusId());
                    } else {
                        // fall back to the last error reported by the native layer
                        int err = lastError.get();
                        // A failed response with no native error recorded is reported as a
                        // timeout; otherwise the last native error code is mapped through
                        // getErrorConstById.
                        if (err == 0) {
                            errorConst = ErrorConst.ERR_USDK_TIMEOUT;
                        } else {
                            errorConst = ErrorConst.getErrorConstById(err);
                        }
                    }
                    notifyConfigResult(errorConst, result, callback);
                }

                @Override
                public void onError(BasicResp resp) {
                    final ErrorConst errorConst = ErrorConst.getErrorConstById(resp.getErrNo());
                    // On a timeout the native configuration is stopped through cancelConfig, which
                    // also clears configuring once the handler runs it.
                    if (resp.getErrNo() == ErrorConst.ERR_USDK_TIMEOUT.getErrorId()) {
                        timedOut.set(true);
                        cancelConfig();
                    }
                    // Posted after any stop above, so the result follows it.
                    ResponseDispatcher.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            notifyConfigResult(errorConst, result, callback);
                        }
                    });
                }
            });
        }
    }

    private void notifyConfigResult(final ErrorConst errorConst, final ConfigResult result,
                                    final ProgressCallback<ConfigProgress, ConfigResult> callback) {
        // Cleared before the callback is queued, so the caller may start a new configuration from
        // inside onResult.
        configuring.set(false);

        configCallback = null;

        if (callback == null) {
            Logger.warning("BLE", "USER", "startConfig callback is null,so give up callback -result:" + result);
        }

        // The result is queued on MainThreadExecutor's worker rather than invoked inline; with a
        // null callback the result is only logged.
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                if(callback == null){
                    Logger.warning("BLE", "USER", "startConfig callback is null,so give up callback -result:" + String.valueOf(result));
                }
                else{
                    callback.onResult(errorConst, result);
                }
            }
        });
    }

    /**
     * Runs on the dispatcher handler, so configuring turns false only after the native stop call,
     * not when this method returns; no result callback is delivered from here.
     */
    public void cancelConfig() {
        ResponseDispatcher.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                nativeSender.stopAllConfig();
                configuring.set(false);
            }
        });
    }

    /**
     * Forwards a device's bind outcome to native code on the dispatcher handler; bleMac is passed
     * as given, without the upper-casing BleConfigReq applies.
     */
    public void setBindResult(final String bleMac, final int result) {
        ResponseDispatcher.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                nativeSender.setBindResult(bleMac, result);
            }
        });
    }
}
