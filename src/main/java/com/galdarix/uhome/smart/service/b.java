/*
 * Takes each request from the in-process pipe as a Base64 string and decodes it into UTF-8 JSON,
 * whose top-level key names the request. Read, write, operation and connect/disconnect requests go
 * to SmartSdkCore's registered callback, together with devId, sn and the pipe they came from. A
 * request that arrives with no callback registered, or with an unknown name, is logged and
 * dropped. Bad Base64 or bad JSON is logged rather than thrown to the caller.
 */
package com.galdarix.uhome.smart.service;

import android.util.Base64;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.smart.core.SmartDeviceCallback;
import com.galdarix.uhome.smart.core.SmartSdkCore;
import com.galdarix.uhome.smart.internal.PairArg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The smart side's end of the in-process (noumenon) pipe, which the control side's NativeService
 * reaches by this name: each request comes as a Base64 package and goes to the smart core's
 * callback as a request to one of the phone's smart devices, with the pipe it came from.
 */
public class b {

    public static b getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final b instance = new b();
    }

    public void callback(String data) {
        // The callback is read once, before parsing, so a callback registered while this request
        // is being handled is not used until the next request.
        SmartDeviceCallback callback = SmartSdkCore.getInstance().getCallback();
        try {
            JSONObject root = new JSONObject(new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8));
            // Only the first key is read, so each package should hold exactly one request object.
            String name = root.keys().next();
            JSONObject req = root.getJSONObject(name);
            // optString and optInt give defaults instead of throwing. A request that lacks devId,
            // sn or from still reaches the callback, carrying those defaults.
            String devId = req.optString("devId");
            int sn = req.optInt("sn");
            int from = req.optInt("from");
            if (callback == null) {
                Logger.warning("no smart device service, request <%s> dropped", name);
            } else if ("device_attr_read_req".equals(name)) {
                callback.onDeviceRead(devId, sn, req.optString("name"), from);
            } else if ("device_attr_write_req".equals(name)) {
                callback.onDeviceWrite(devId, sn, req.optString("name"), req.optString("value"), from);
            } else if ("device_oper_req".equals(name)) {
                ArrayList<PairArg> args = new ArrayList<PairArg>();
                JSONArray array = req.optJSONArray("args");
                // A missing args array gives an empty list. If an element is not an object,
                // getJSONObject throws JSONException, and the whole request is dropped.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject arg = array.getJSONObject(i);
                    args.add(new PairArg(arg.optString("name"), arg.optString("value")));
                }
                callback.onDeviceOp(devId, sn, req.optString("op"), args, from);
            } else if ("noumenon_device_req".equals(name)) {
                callback.onDeviceEvent(devId, sn, req.optInt("type"), from);
            } else {
                Logger.warning("unknown request <%s> dropped", name);
            }
        } catch (JSONException e) {
            Logger.error("bad request <%s>: %s", data, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.error("bad request <%s>: %s", data, e.getMessage());
        }
    }
}
