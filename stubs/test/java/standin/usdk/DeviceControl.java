/*
 * Part of the native-core stand-in (see NativeCore): the appliance's control, over the local
 * network (the local module's login) and through the cloud (GatewayCloud's device connection). A
 * module connected to the appliance gets its status, attribute and alarm notifications; its
 * requests are answered after the appliance's reply delay, and not at all while the appliance is
 * off the network.
 */
package standin.usdk;

import com.galdarix.uhome.base.service.BaseNative;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class DeviceControl {
    static final int NOT_FOUND = -10020;
    private static final int INVALID_COMMAND = -10013;
    private static final int NOT_CONNECTED = -10021;
    private static final int GATEWAY_FIRST = -10025;
    /** The modules connected to the appliance. */
    private static final Set<BaseNative> SESSIONS = new CopyOnWriteArraySet<>();

    private DeviceControl() {
    }

    /** A module connects to the appliance: it is told whether the appliance is there. */
    static int connect(BaseNative module, String devId) {
        Appliance a = NativeCore.APPLIANCE;
        if (!a.id.equals(devId)) {
            return NOT_FOUND;
        }
        SESSIONS.add(module);
        status(module, a);
        return 0;
    }

    static int disconnect(BaseNative module, String devId) {
        if (NativeCore.APPLIANCE.id.equals(devId)) {
            SESSIONS.remove(module);
        }
        return 0;
    }

    private static void status(BaseNative module, Appliance a) {
        NativeCore.post(module, "device_status_notify", NativeCore.obj("devId", a.id, "status", a.isOnNetwork() ? 2 : 4, "errNo", 0));
    }

    static void reachabilityChanged(Appliance a) {
        for (BaseNative m : SESSIONS) {
            status(m, a);
        }
    }

    static void attributesChanged(Appliance a, JSONObject changed) {
        for (BaseNative m : SESSIONS) {
            NativeCore.post(m, "device_attr_notify", NativeCore.obj("devId", a.id, "attrs", pairs(changed)));
        }
    }

    static void alarmsChanged(Appliance a) {
        for (BaseNative m : SESSIONS) {
            alarms(m, a);
        }
    }

    private static void alarms(BaseNative module, Appliance a) {
        NativeCore.post(module, "device_alarm_notify", NativeCore.obj("devId", a.id, "alarms", pairs(new JSONObject(a.getAlarms()))));
    }

    /** [{name, value}, ...] of an object's names and values. */
    private static JSONArray pairs(JSONObject values) {
        JSONArray list = new JSONArray();
        for (java.util.Iterator<String> i = values.keys(); i.hasNext(); ) {
            String name = i.next();
            list.put(NativeCore.obj("name", name, "value", values.opt(name)));
        }
        return list;
    }

    /**
     * A JSON control request from a module: to the appliance it names, which must be connected to
     * that module except for the bind info and gateway requests that go to its address.
     */
    static int control(BaseNative module, String json) {
        try {
            JSONObject root = new JSONObject(json);
            String name = root.keys().next();
            JSONObject req = root.getJSONObject(name);
            String resp = name.replace("_req", "_resp");
            int sn = req.getInt("sn");
            Appliance a = NativeCore.APPLIANCE;
            boolean sessionless = name.equals("device_bindinfo_req") || name.equals("device_set_gateway_req");
            if (!a.id.equals(req.optString("devId"))) {
                NativeCore.post(module, resp, NativeCore.obj("sn", sn, "errNo", NOT_FOUND));
            } else if (!sessionless && !SESSIONS.contains(module)) {
                NativeCore.post(module, resp, NativeCore.obj("sn", sn, "errNo", NOT_CONNECTED));
            } else if (a.isOnNetwork()) {
                JSONObject answer = answer(module, name, req, a);
                answer.put("sn", sn);
                NativeCore.post(module, resp, answer, a.getReplyDelay());
            }
            return 0;
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    private static JSONObject answer(BaseNative module, String name, JSONObject req, Appliance a) throws JSONException {
        Map<String, String> attrs = a.getAttributes();
        switch (name) {
            case "device_attr_read_req":
                String attr = req.getString("name");
                if ("authDeviceState".equals(attr)) {
                    return NativeCore.obj("errNo", 0, "value", a.getAuthDeviceToken().isEmpty() ? "False" : "True");
                }
                return attrs.containsKey(attr) ? NativeCore.obj("errNo", 0, "value", attrs.get(attr))
                        : NativeCore.obj("errNo", INVALID_COMMAND, "reason", 1);
            case "device_attr_write_req":
                if ("authDeviceToken".equals(req.getString("name"))) {
                    a.setAuthDeviceToken(req.optString("value"));
                } else if (attrs.containsKey(req.getString("name"))) {
                    a.setAttribute(req.getString("name"), req.optString("value"));
                } else {
                    return NativeCore.obj("errNo", INVALID_COMMAND, "reason", 1);
                }
                return NativeCore.obj("errNo", 0);
            case "device_oper_req":
                return operate(module, req.getString("op"), req.optJSONArray("args"), a, attrs);
            case "device_bindinfo_req":
                return a.getGatewayDomain() == null ? NativeCore.obj("errNo", GATEWAY_FIRST)
                        : NativeCore.obj("errNo", 0, "info", a.bindInfo(req.optString("token")));
            case "device_set_gateway_req":
                a.setGateway(req.getString("gateway"), req.getInt("gatewayport"));
                return NativeCore.obj("errNo", 0);
            case "device_netquality_req":
                return NativeCore.obj("errNo", 0, "level", a.getNetLevel(), "signal", a.getNetSignal());
            default:
                throw NativeCore.notSimulated(name);
        }
    }

    /**
     * The appliance's operations: all its attributes or alarms to the asking module, stopping its
     * alarms, the relay of its resources (through the cloud), and starting a wash (with the wash
     * mode as an argument).
     */
    private static JSONObject operate(BaseNative module, String op, JSONArray args, Appliance a, Map<String, String> attrs)
            throws JSONException {
        switch (op) {
            case "getAllProperty":
                NativeCore.post(module, "device_attr_notify", NativeCore.obj("devId", a.id, "attrs", pairs(new JSONObject(attrs))),
                        a.getReplyDelay());
                return NativeCore.obj("errNo", 0);
            case "getAllAlarm":
                alarms(module, a);
                return NativeCore.obj("errNo", 0);
            case "stopCurrentAlarm":
                a.alarm(null, null);
                return NativeCore.obj("errNo", 0);
            case "getResInfo":
                return GatewayCloud.resourceInfo(module, a);
            case "startWash":
                for (int i = 0; args != null && i < args.length(); i++) {
                    String arg = args.getJSONObject(i).getString("name");
                    if (!attrs.containsKey(arg) && !"subdeviceList".equals(arg)) {
                        return NativeCore.obj("errNo", INVALID_COMMAND, "reason", 2);
                    }
                }
                for (int i = 0; args != null && i < args.length(); i++) {
                    JSONObject arg = args.getJSONObject(i);
                    if (attrs.containsKey(arg.getString("name"))) {
                        a.setAttribute(arg.getString("name"), arg.optString("value"));
                    }
                }
                a.setAttribute("onOffStatus", "true");
                return NativeCore.obj("errNo", 0);
            default:
                return NativeCore.obj("errNo", INVALID_COMMAND, "reason", 3);
        }
    }
}
