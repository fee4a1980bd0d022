package com.galdarix.uhome.config.service;

import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.json.BasicReq;
import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.config.exception.NativeException;

/**
 * RequestSender that passes SoftAP requests to ConfigNative and turns native failures into integer
 * error ids.
 */
public class SoftApBridge implements RequestSender {
    private ConfigNative configNative;

    private SoftApBridge() {
        configNative = new ConfigNative();
        // Wires the native layer to ResponseDispatcher, so replies reach the same receiver whose
        // handler runs init and uninit.
        configNative.setUserPackageReceive(ResponseDispatcher.getInstance());
    }

    public static SoftApBridge getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static SoftApBridge instance = new SoftApBridge();
    }

    public int initSoftAp() {
        int ret = ErrorConst.RET_USDK_OK.getErrorId();
        try {
            configNative.softAPInit();
        } catch (NativeException e) {
            e.printError();
            // A failed native init is reported through its error id instead of being thrown to the
            // caller.
            ret = e.getErrorId();
        }
        return ret;
    }

    public int uninitSoftAp() {
        // The native return code is passed through unchanged, with no exception translation.
        return configNative.softAPUninit();
    }

    @Override
    public int sendReq(BasicReq request) {
        int ret;
        try {
            // The request is serialized with buildJson, and the native return value becomes the
            // send result.
            ret = configNative.softAPConfig(request.buildJson());
        } catch (NativeException e) {
            e.printError();
            ret = e.getErrorId();
        }
        return ret;
    }
}
