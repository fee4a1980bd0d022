/*
 * Calls the gateway authorization service over HTTPS for four token actions: get, revoke, list and
 * refresh. Each public method sends one POST through post, which adds the app credentials as
 * headers and the user token, then reads the data object from the JSON reply. An Answer turns that
 * object and the mapped error into the callback's arguments. The class keeps no state beyond its
 * fixed base address.
 */
package com.galdarix.uhome.control.base.service;

import android.content.Context;

import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.json.JsonConverter;
import com.galdarix.uhome.account.api.CustomReqInfo;
import com.galdarix.uhome.account.api.HttpRequestType;
import com.galdarix.uhome.account.api.interfaces.IAccountListener;
import com.galdarix.uhome.account.api.uAccount;
import com.galdarix.uhome.account.model.RespCommonModel;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.control.base.device.DeviceAuthorizeCallback;
import com.galdarix.uhome.control.base.device.DeviceConnectCallback;
import com.galdarix.uhome.control.base.device.GatewayConnectCallback;
import com.galdarix.uhome.control.base.json.DeviceTokenInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's gateway authorization of devices: the gateway's authorization service gives,
 * renews, lists and revokes device tokens for the user's token. Results come back through the
 * main-thread worker; a refusal is ERR_USDK_DEVICE_AUTHORIZE_ERROR, no answer ERR_INTERNAL.
 */
public class GatewayAuthManager {
    /**
     * post builds each request's full address as this base plus the action's path.
     */
    private static final String BASE_URL = "https://ugw.example/ugw/v1";

    public static GatewayAuthManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final GatewayAuthManager instance = new GatewayAuthManager();
    }

    /**
     * Links post to the public methods: it receives the mapped error and the reply's data object,
     * and may throw JSONException, which deliver turns into IllegalStateException.
     */
    private interface Answer {
        void on(ErrorConst error, JSONObject data) throws JSONException;
    }

    /**
     * Posts {deviceId} (when given) with the app's credentials and the user's token; answer gets
     * the response's data object.
     */
    private void post(Context context, String path, String userToken, String deviceId, final Answer answer) {
        CustomReqInfo info = new CustomReqInfo();
        info.setUrl(BASE_URL + path);
        info.setToken(userToken);
        // Credentials are read from ServiceContext on each call, so a change there applies to the
        // next request.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("appId", ServiceContext.getInstance().getAppId());
        headers.put("appKey", ServiceContext.getInstance().getAppKey());
        headers.put("clientId", ServiceContext.getInstance().getClientId());
        info.setHeaders(headers);
        Map<String, Object> body = new HashMap<String, Object>();
        // connectGateway passes null, so its body is an empty map with no deviceId key.
        if (deviceId != null) {
            body.put("deviceId", deviceId);
        }
        info.setBody(body);
        info.setRequestType(HttpRequestType.POST);
        info.setHttps(true);
        info.setTimeout(15L);
        uAccount.getSingleInstance().sendCustomRequest(context, info, new IAccountListener() {
            @Override
            public void onResponseSuccess(Object data) {
                JSONObject result = null;
                try {
                    result = new JSONObject((String) data).optJSONObject("data");
                } catch (JSONException e) {
                    // answered as a refusal below
                }
                // A reply that is not JSON, or JSON with no data object, leaves result null and
                // becomes the authorize error with an empty object, so answers can use opt methods
                // without a null check. Example: {"data":{"deviceToken":"t"}} gives RET_USDK_OK
                // with data {"deviceToken":"t"}.
                deliver(answer, result == null ? ErrorConst.ERR_USDK_DEVICE_AUTHORIZE_ERROR : ErrorConst.RET_USDK_OK,
                        result == null ? new JSONObject() : result);
            }

            @Override
            public void onResponseFailed(RespCommonModel resp) {
                // onResponseFailed maps to the authorize error and onHttpError below to
                // ERR_INTERNAL; both pass an empty data object, never null.
                deliver(answer, ErrorConst.ERR_USDK_DEVICE_AUTHORIZE_ERROR, new JSONObject());
            }

            @Override
            public void onHttpError(RespCommonModel resp) {
                deliver(answer, ErrorConst.ERR_INTERNAL, new JSONObject());
            }
        });
    }

    private static void deliver(final Answer answer, final ErrorConst error, final JSONObject data) {
        // The answer is queued on MainThreadExecutor's worker, so each callback runs from that
        // queue and not inside the IAccountListener method; each reply queues exactly one answer.
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    answer.on(error, data);
                } catch (JSONException e) {
                    // A JSONException from an answer, such as a devices entry that is not an
                    // object, is rethrown unchecked on the worker and the callback is not called.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * A token for the device under the user's gateway.
     */
    public void connectDevice(Context context, String userToken, String deviceId, final DeviceConnectCallback callback) {
        post(context, "/device/token", userToken, deviceId, new Answer() {
            public void on(ErrorConst error, JSONObject data) {
                // A null callback is allowed; the request is still sent and its answer dropped.
                if (callback != null) {
                    // The null fallback gives a null token whenever the reply lacks deviceToken,
                    // which includes every error, since errors carry an empty object.
                    callback.onResult(error, data.optString("deviceToken", null));
                }
            }
        });
    }

    /**
     * Revokes the device's token: the device is no longer authorized under the user's gateway.
     */
    public void bindDevice(Context context, String userToken, String deviceId, final ResultCallback callback) {
        // Posts to the revoke path; the reply's data is not read, and only the mapped error
        // reaches the callback.
        post(context, "/device/token/revoke", userToken, deviceId, new Answer() {
            public void on(ErrorConst error, JSONObject data) {
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    /**
     * The device tokens that the user's gateway holds.
     */
    public void connectGateway(Context context, String userToken, final GatewayConnectCallback callback) {
        post(context, "/device/tokens", userToken, null, new Answer() {
            public void on(ErrorConst error, JSONObject data) throws JSONException {
                JSONArray list = data.optJSONArray("devices");
                // A missing devices array gives a zero-length array rather than null, and on
                // errors data is empty, so tokens is empty too. Example: two entries give tokens
                // of length 2, each read by JsonConverter into a DeviceTokenInfo.
                DeviceTokenInfo[] tokens = new DeviceTokenInfo[list == null ? 0 : list.length()];
                for (int i = 0; i < tokens.length; i++) {
                    tokens[i] = JsonConverter.fromJson(list.getJSONObject(i), DeviceTokenInfo.class);
                }
                // The array is built before the callback check, so a bad entry throws even when no
                // callback was given.
                if (callback != null) {
                    callback.onResult(error, tokens);
                }
            }
        });
    }

    /**
     * A new token for an authorized device, in place of its old one.
     */
    public void authorizeDevice(Context context, String userToken, String deviceId, final DeviceAuthorizeCallback callback) {
        post(context, "/device/token/refresh", userToken, deviceId, new Answer() {
            public void on(ErrorConst error, JSONObject data) {
                if (callback != null) {
                    // Same shape as connectDevice but on the refresh path; a null token means the
                    // reply held no deviceToken.
                    callback.onResult(error, data.optString("deviceToken", null));
                }
            }
        });
    }
}
