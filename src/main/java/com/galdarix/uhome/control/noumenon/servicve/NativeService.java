/*
 * Sends requests to the native side: sendReq turns a request into JSON, Base64-encodes it without
 * line breaks and passes the text to a callback method found by reflection, returning 0 on success
 * and -1 on any failure. The single instance also owns a NoumenonControlNative whose received
 * packages go to the shared ResponseDispatcher, and send passes raw text straight to that object.
 */
package com.galdarix.uhome.control.noumenon.servicve;

import android.text.TextUtils;
import android.util.Base64;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.json.BasicReq;

import java.lang.reflect.Method;

public class NativeService implements RequestSender {
    private NoumenonControlNative nativeControl;

    /**
     * The holder class is loaded on the first getInstance call, so the instance is built lazily
     * and once, under the JVM's class initialisation lock.
     */
    private static class NativeServiceHolder {
        private static NativeService instance = new NativeService();
    }

    public static NativeService getInstance() {
        return NativeServiceHolder.instance;
    }

    private NativeService() {
        nativeControl = new NoumenonControlNative();
        nativeControl.setUserPackageReceive(ResponseDispatcher.getInstance());
    }

    public void send(String data) {
        nativeControl.callback(data);
    }

    @Override
    public int sendReq(BasicReq req) {
        int ret = 0;
        String data = req.buildJson();

        try {
            // The target is resolved by reflection on every call. Any reflection failure is
            // logged, and -1 is returned.
            Class c = Class.forName("com.galdarix.uhome.smart.service.b");
            Method getInstance = c.getMethod("getInstance", new Class[0]);
            Object instance = getInstance.invoke(null);
            Method callback = c.getMethod("callback", String.class);

            String result = null;
            try {
                result = new String(Base64.encode(data.getBytes(), Base64.NO_WRAP));
            } catch (Exception ignored) {
            }

            // An empty request JSON encodes to an empty string and, like an encoding failure that
            // leaves result null, returns -1 without invoking the callback.
            if (TextUtils.isEmpty(result)) {
                ret = -1;
            } else {
                callback.invoke(instance, result);
            }
        } catch (Exception e) {
            Logger.error("NativeService send error <%s>", e.getMessage());
            ret = -1;
        }

        return ret;
    }
}
