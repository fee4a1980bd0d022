package com.galdarix.uhome.base.json;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.json.JsonConverter;
import com.galdarix.uhome.base.request.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the native core's packages: each package is a JSON object with one key, the
 * message name, registered to a BasicResp or BasicNotify class whose @JsonField fields its value
 * fills. A checker names the response class that answers a request class.
 */
public class ProtocolProcessor {
    private static final Map<String, Class<?>> protocols = new ConcurrentHashMap<String, Class<?>>();
    private static final Map<Class<?>, Class<? extends BasicResp>> checkers = new ConcurrentHashMap<Class<?>, Class<? extends BasicResp>>();

    public static void registerProtocol(String name, Class<?> cls) {
        protocols.put(name, cls);
    }

    public static void registerProtocolChecker(Class<? extends BasicReq> req, Class<? extends BasicResp> resp) {
        checkers.put(req, resp);
    }

    /**
     * The response class registered for the request's class, or BasicResp.
     */
    public static Class<? extends BasicResp> getResponseClass(Class<?> req) {
        Class<? extends BasicResp> resp = checkers.get(req);
        return resp == null ? BasicResp.class : resp;
    }

    /**
     * The message of the package, or null when its name is not registered or it is not JSON.
     */
    public static Object parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            if (!keys.hasNext()) {
                return null;
            }
            String name = keys.next();
            Class<?> cls = protocols.get(name);
            if (cls == null) {
                Logger.warning("unregistered package <%s>", name);
                return null;
            }
            return JsonConverter.fromJson(root.getJSONObject(name), cls);
        } catch (JSONException e) {
            Logger.error("bad package <%s>: %s", json, e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            Logger.error("bad package <%s>: %s", json, e.getMessage());
            return null;
        }
    }

    /**
     * Hands a package from module to on: a response to RequestManager, a notification to its
     * handler.
     */
    public static void process(int to, String json) {
        Object message = parse(json);
        if (message instanceof BasicResp) {
            RequestManager.getInstance().onResponse((BasicResp) message);
        } else if (message instanceof BasicNotify) {
            BasicNotify notify = (BasicNotify) message;
            notify.setTo(to);
            notify.getNotifyHandler().dispatch(notify);
        }
    }
}
