/*
 * Sends device bind and unbind requests as HTTPS POSTs through uAccount.sendCustomRequest, using
 * the SDKRuntime token and context. Every outcome (bad input, success, rejected response or HTTP
 * error) is posted through MainThreadExecutor to the caller's ConfigCallback, which may be null.
 * Bind sends the device id, nickname and key in the body, with optional trace headers. Unbind puts
 * the id in the path and sends an empty body. A concurrent map of per-device cancel flags is kept
 * for other code to read and set, and nothing here writes to it.
 */
package com.galdarix.uhome.usdk.bind;

import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.account.api.CustomReqInfo;
import com.galdarix.uhome.account.api.HttpRequestType;
import com.galdarix.uhome.account.api.interfaces.IAccountListener;
import com.galdarix.uhome.account.api.uAccount;
import com.galdarix.uhome.account.model.RespCommonModel;
import com.galdarix.uhome.base.api.SDKRuntime;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.ble.ConfigCallback;
import com.galdarix.uhome.usdk.ble.ConfigProgress;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloudBindClient {

    /**
     * Each request URL is this base followed by one of the paths below.
     */
    public static final String BASE_URL = "https://uws.cloud.example";

    public static final String BIND_PATH = "/uds/v1/protected/bindDevice";

    /**
     * {deviceId} is a literal placeholder that unbindDevice replaces with the id.
     */
    public static final String UNBIND_PATH = "/uds/v1/protected/{deviceId}/unbindDevice";

    /**
     * Keyed by device id; a missing key reads as not cancelled, and ConcurrentHashMap lets several
     * threads read and update flags at once.
     */
    private Map<String, AtomicBoolean> bindCancelFlags = new ConcurrentHashMap<>();

    private CloudBindClient() {
    }

    public static CloudBindClient getInstance() {
        return CloudBindClientHolder.instance;
    }

    public void bindDevice(final String deviceId, String nikeName, String key, String traceId, String spanId, final
     ConfigCallback<Object, ConfigProgress> iBindCallback) {
        // Empty means null or zero length; even this error goes through the queue, so every path
        // delivers its result asynchronously.
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(key)) {

            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (iBindCallback != null) {
                        iBindCallback.onResult(uSDKErrorConst.ERR_USDK_INVALID_PARAM, null);
                    }
                }
            });
            return;
        }
        String url = BASE_URL + BIND_PATH;
        CustomReqInfo reqInfo = new CustomReqInfo();
        reqInfo.setUrl(url);
        // The token comes from SDKRuntime, not from the task's own token.
        reqInfo.setToken(SDKRuntime.getInstance().getToken());
        reqInfo.setBody(buildBindBody(deviceId, nikeName, key));
        reqInfo.setRequestType(HttpRequestType.POST);
        reqInfo.setHttps(true);
        // Bind uses a fixed timeout of 15 in whatever unit CustomReqInfo expects, while unbind
        // uses the caller's value.
        reqInfo.setTimeout(15L);

        // Trace headers are added only when both ids are non-empty; otherwise no custom headers
        // are set.
        if (!TextUtils.isEmpty(traceId) && !TextUtils.isEmpty(spanId)) {
            Map<String, String> header = new HashMap<>(2);
            header.put("uTraceId", traceId);
            header.put("uSpanId", spanId);
            reqInfo.setHeaders(header);
        }
        uAccount.getSingleInstance()
            .sendCustomRequest(SDKRuntime.getInstance().getContext(), reqInfo,
                new IAccountListener() {

                    @Override
                    public void onResponseSuccess(Object o) {
                        // Expects the response object to be a String; any other type throws
                        // ClassCastException here, before anything is enqueued.
                        handleSuccess((String) o);
                    }

                    public void handleSuccess(final String data) {

                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug("CFG&BD", "BD2CLD", "binddevice sucess");
                                if (iBindCallback != null) {
                                    // The raw response string is passed on as data; BindManager
                                    // does not read it.
                                    iBindCallback.onResult(uSDKErrorConst.RET_USDK_OK, data);
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponseFailed(final RespCommonModel respCommonModel) {
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (iBindCallback != null) {
                                    // The cloud's return code is passed as data under the generic
                                    // ERR_USDK_CLOUD_COMMON_ERROR code, and HTTP errors below are
                                    // handled the same way; respCommonModel is read only when the
                                    // runnable runs.
                                    iBindCallback
                                        .onResult(uSDKErrorConst.ERR_USDK_CLOUD_COMMON_ERROR,
                                            respCommonModel.getRetCode());
                                    Logger.debug("CFG&BD", "BD2CLD",
                                        "binddevice  onResponseFailed<%s>", respCommonModel.toString());
                                }
                            }
                        });
                    }

                    @Override
                    public void onHttpError(final RespCommonModel respCommonModel) {
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (iBindCallback != null) {
                                    iBindCallback
                                        .onResult(uSDKErrorConst.ERR_USDK_CLOUD_COMMON_ERROR,
                                            respCommonModel.getRetCode());
                                    Logger.debug("CFG&BD", "BD2CLD",
                                        "binddevice onHttpError <%s>", respCommonModel.toString());
                                }
                            }
                        });
                    }
                });
    }

    public void unbindDevice(final String deviceId, int timeout, final
    ConfigCallback<String, ConfigProgress> iuSDKCallback) {
        if (TextUtils.isEmpty(deviceId)) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (iuSDKCallback != null) {
                        // The deviceId is echoed back as data, so here it may be null or empty.
                        iuSDKCallback.onResult(uSDKErrorConst.ERR_USDK_INVALID_PARAM, deviceId);
                    }
                }
            });
            return;
        }
        // String.replace substitutes literally, so the id is inserted without URL encoding.
        String url = BASE_URL + UNBIND_PATH.replace("{deviceId}", deviceId);
        CustomReqInfo reqInfo = new CustomReqInfo();
        reqInfo.setUrl(url);
        reqInfo.setToken(SDKRuntime.getInstance().getToken());
        reqInfo.setHttps(true);
        reqInfo.setRequestType(HttpRequestType.POST);
        reqInfo.setBody(buildEmptyBody());
        // The caller's timeout goes into the request unchanged, unlike bind's fixed 15.
        reqInfo.setTimeout(timeout);
        uAccount.getSingleInstance()
            .sendCustomRequest(SDKRuntime.getInstance().getContext(), reqInfo,
                new IAccountListener() {
                    @Override
                    public void onResponseSuccess(Object o) {
                        handleSuccess((String) o);
                    }

                    public void handleSuccess(final String data) {
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (iuSDKCallback != null) {
                                    // Success passes null as data, not the response string.
                                    iuSDKCallback.onResult(uSDKErrorConst.RET_USDK_OK, null);
                                    Logger.debug("CFG&BD", "BD2CLD", "unbindDevice onResponseSuccess :");
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponseFailed(final RespCommonModel respCommonModel) {
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (iuSDKCallback != null) {
                                    // Unlike bind, the data here combines the return code with the
                                    // return info.
                                    iuSDKCallback.onResult(uSDKErrorConst.ERR_USDK_CLOUD_COMMON_ERROR,
                                        respCommonModel.getRetCode() + respCommonModel.getRetInfo());
                                    Logger.debug("CFG&BD", "BD2CLD", "unbindDevice onResponseFailed : <%s>",
                                        respCommonModel.toString());
                                }
                            }
                        });
                    }

                    @Override
                    public void onHttpError(final RespCommonModel respCommonModel) {
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (iuSDKCallback != null) {
                                    iuSDKCallback.onResult(uSDKErrorConst.ERR_USDK_CLOUD_COMMON_ERROR,
                                        respCommonModel.getRetCode() + respCommonModel.getRetInfo());
                                    Logger.debug("CFG&BD", "BD2CLD", "unbindDevice onHttpError : <%s>",
                                        respCommonModel.toString());
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Body keys are deviceId, name for the nickname, and data for the bind key; a null nickname is
     * stored as a null value.
     */
    private Map<String, Object> buildBindBody(String deviceId, String nikeName, String key) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("deviceId", deviceId);
        body.put("name", nikeName);
        body.put("data", key);
        return body;
    }

    private Map<String, Object> buildEmptyBody() {
        // Each call returns a new empty map, so no two requests share a body.
        return new HashMap<String, Object>();
    }

    public boolean isBindCancelled(String deviceId) {
        // True only when a flag exists for the id and is set; an unknown id gives false.
        AtomicBoolean isBindCancel = bindCancelFlags.get(deviceId);
        return isBindCancel != null && isBindCancel.get();
    }

    /**
     * Returns the live map itself, so callers add or set flags directly and isBindCancelled sees
     * those changes.
     */
    public Map<String, AtomicBoolean> getBindCancelFlags() {
        return bindCancelFlags;
    }

    public static class CloudBindClientHolder {

        /**
         * The JVM creates this on first use of the holder class, such as the first getInstance
         * call.
         */
        public static CloudBindClient instance = new CloudBindClient();
    }
}
