package com.galdarix.uhome.control.base.service;

import android.content.Context;

import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.control.base.device.DeviceAuthorizeCallback;
import com.galdarix.uhome.control.base.device.DeviceConnectCallback;
import com.galdarix.uhome.control.base.device.GatewayConnectCallback;

/**
 * The user's gateway authorization of devices (device tokens). The gateway's service is not
 * joined yet: every call answers ERR_USDK_NOT_SUPPORT.
 */
public class GatewayAuthManager {

    public static GatewayAuthManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final GatewayAuthManager instance = new GatewayAuthManager();
    }

    private static void refuse(Runnable answer) {
        MainThreadExecutor.startWorker().enqueue(answer);
    }

    public void connectDevice(Context context, String userToken, String deviceId, final DeviceConnectCallback callback) {
        refuse(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onResult(ErrorConst.ERR_USDK_NOT_SUPPORT, null);
                }
            }
        });
    }

    public void bindDevice(Context context, String userToken, String deviceId, final ResultCallback callback) {
        refuse(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onResult(ErrorConst.ERR_USDK_NOT_SUPPORT);
                }
            }
        });
    }

    public void connectGateway(Context context, String userToken, final GatewayConnectCallback callback) {
        refuse(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onResult(ErrorConst.ERR_USDK_NOT_SUPPORT, null);
                }
            }
        });
    }

    public void authorizeDevice(Context context, String userToken, String deviceId, final DeviceAuthorizeCallback callback) {
        refuse(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onResult(ErrorConst.ERR_USDK_NOT_SUPPORT, null);
                }
            }
        });
    }
}
