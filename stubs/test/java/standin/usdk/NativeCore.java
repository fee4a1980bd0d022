/*
 * Stand-in for the device SDK's native core (the library that BaseNative loads) and the appliance
 * behind it, which can't be had: Robolectric shadows of the JNI classes answer each native call
 * from the state kept here, and hand packages up through BaseNative.callback from the core's own
 * thread, as the core would. Simulated: the search (device reports of the appliance while it is on
 * the network), the configurations (SmartLink, SoftAP, no-password; the appliance joins the home
 * network only when given the router's SSID and password), the router's scan, the appliance's
 * control over the local network and through the cloud (DeviceControl, GatewayCloud), the BLE
 * search and configuration through the app's BLE HAL (BleCore) and the appliance's BLE side
 * (BlePeer). Any other native call is refused.
 */
package standin.usdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.galdarix.uhome.base.service.BaseNative;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class NativeCore {
    /** The one simulated appliance. */
    public static final Appliance APPLIANCE = new Appliance("0007A8B2C3D4", "0301a2b3c4d5e6f708090a0b0c0d0e0f",
            "U-3C3D4", "uplus-sim-3-C3D4-v1-cz");
    /** The home router that the appliance can join, and the phone too. */
    public static final String ROUTER_SSID = "Home-WiFi";
    public static final String ROUTER_PASSWORD = "home-pass-8";
    /** How long the appliance takes to join the router once configured. */
    static final long JOIN_DELAY_MS = 300;

    private static final ScheduledExecutorService core = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "native-core");
        t.setDaemon(true);
        return t;
    });
    private static volatile boolean searchRunning;
    private static volatile BaseNative search;
    private static volatile boolean softApInited;
    /** The SmartLink configuration that the core still runs (its module and sn), or null. */
    private static volatile Object[] smartLinkPending;

    private NativeCore() {
    }

    /** Whether the LAN search is running (SearchNative.searchStart .. searchStop). */
    public static boolean isSearchRunning() {
        return searchRunning;
    }

    static void setSearchRunning(BaseNative module, boolean running) {
        search = module;
        searchRunning = running;
        if (running) {
            reportAppliance(APPLIANCE);
        }
    }

    /** Whether the SoftAP module is up (ConfigNative.softAPInit .. softAPUninit). */
    public static boolean isSoftApInited() {
        return softApInited;
    }

    static void setSoftApInited(boolean inited) {
        softApInited = inited;
    }

    /** The search reports the appliance's joining or leaving the network while it runs. */
    static void reportAppliance(Appliance a) {
        if (!searchRunning) {
            return;
        }
        if (a.isOnNetwork()) {
            post(search, "device_update_notify", obj("devId", a.id, "uplusId", a.typeId, "ip", "192.168.1.60", "port", 56797,
                    "sessionId", 1, "securityVer", 0, "busy", false));
        } else {
            post(search, "device_delete_notify", obj("devId", a.id, "reason", 1));
        }
    }

    /**
     * A SmartLink broadcast: a waiting appliance of a listed type and id hears it and, with the
     * router's SSID and password, joins and answers; else it keeps why it failed and the core hears
     * nothing until the request times out or the SmartLink is stopped.
     */
    static int smartLink(BaseNative module, int sn, String ssid, String password, String devId, Object[] typeIds) {
        Appliance a = APPLIANCE;
        boolean listed = typeIds.length == 0 || java.util.Arrays.asList(typeIds).contains(a.typeId);
        if (a.isOnNetwork() || !listed || !a.id.endsWith(devId)) {
            return 0;
        }
        if (joins(a, ssid, password)) {
            answerJoined(module, "smartlink_config_resp", sn, a);
        } else {
            smartLinkPending = new Object[]{module, sn};
        }
        return 0;
    }

    /** The running SmartLink ends: its request is answered as stopped. */
    static int stopSmartLink() {
        Object[] pending = smartLinkPending;
        smartLinkPending = null;
        if (pending != null) {
            post((BaseNative) pending[0], "smartlink_config_resp", obj("sn", pending[1], "errNo", -10003));
        }
        return 0;
    }

    /**
     * A JSON request of the configuration module: those to the appliance's AP (SoftAP) are answered
     * only while the phone is on that AP; the no-password ones go through the router.
     */
    static int configRequest(BaseNative module, String json) {
        if (!softApInited) {
            return -10002;
        }
        try {
            JSONObject root = new JSONObject(json);
            String name = root.keys().next();
            JSONObject req = root.getJSONObject(name);
            int sn = req.getInt("sn");
            Appliance a = APPLIANCE;
            switch (name) {
                case "softap_aplist_get_req":
                    if (phoneOnAp(a)) {
                        post(module, "softap_aplist_get_resp", obj("sn", sn, "errNo", 0, "eProtocolVer", "2.0", "typeId", a.typeId,
                                "mac", a.id, "ip", "192.168.10.1", "roomName", "", "apList",
                                new JSONArray().put(obj("ssid", ROUTER_SSID, "power", -50, "encryptionType", 3))));
                    }
                    return 0;
                case "softap_config_req":
                    if (phoneOnAp(a)) {
                        a.setGateway(req.optString("mainDomain"), req.optInt("mainDomainPort"));
                        post(module, "softap_config_resp", obj("sn", sn, "errNo", 0));
                        joins(a, req.optString("ssid"), req.optString("password"));
                    }
                    return 0;
                case "smartlink_errinfo_get_req":
                    if (phoneOnAp(a)) {
                        post(module, "smartlink_errinfo_get_resp", obj("sn", sn, "errNo", 0, "smartlinkErrNo", a.getSmartLinkError()));
                    }
                    return 0;
                case "nopwd_config_req":
                    String devId = req.optString("devId");
                    if (a.isOnNetwork() || devId.isEmpty() || !a.id.endsWith(devId)) {
                        post(module, "nopwd_config_resp", obj("sn", sn, "errNo", DeviceControl.NOT_FOUND));
                    } else if (joins(a, ROUTER_SSID, ROUTER_PASSWORD)) {
                        answerJoined(module, "nopwd_config_resp", sn, a);
                    }
                    return 0;
                case "nopwd_config_stop_req":
                    post(module, "nopwd_config_stop_resp", obj("sn", sn, "errNo", 0));
                    return 0;
                default:
                    throw notSimulated(name);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** With the router's SSID and password the appliance joins it a moment later. */
    static boolean joins(Appliance a, String ssid, String password) {
        boolean ok = ROUTER_SSID.equals(ssid) && ROUTER_PASSWORD.equals(password);
        a.setSmartLinkError(ok ? 0 : ROUTER_SSID.equals(ssid) ? 2 : 1);
        if (ok) {
            core.schedule(() -> a.setOnNetwork(true), JOIN_DELAY_MS, TimeUnit.MILLISECONDS);
        }
        return ok;
    }

    private static void answerJoined(BaseNative module, String name, int sn, Appliance a) {
        post(module, name, obj("sn", sn, "errNo", 0, "devId", a.id, "scm", "scm-" + a.id, "usn", "usn-" + a.id));
    }

    /** Whether the phone's Wi-Fi is on the appliance's own AP, which is up while it waits. */
    private static boolean phoneOnAp(Appliance a) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID();
        return !a.isOnNetwork() && ssid != null && ssid.replace("\"", "").equals(a.softApSsid);
    }

    /** A JSON object of the given names and values. */
    static JSONObject obj(Object... namesAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                o.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the package {name: body} up to the module from the core's thread. */
    static void post(BaseNative module, String name, JSONObject body) {
        post(module, name, body, 0);
    }

    /** The same, delayMs later. */
    static void post(BaseNative module, String name, JSONObject body, long delayMs) {
        String json = obj(name, body).toString();
        core.schedule(() -> send(module, json), delayMs, TimeUnit.MILLISECONDS);
    }

    /** Runs a step of the core on its thread, delayMs later. */
    static void run(Runnable step, long delayMs) {
        core.schedule(step, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Hands one JSON package up to the module. */
    static void send(BaseNative module, String json) {
        module.callback(json);
    }

    static UnsupportedOperationException notSimulated(String call) {
        return new UnsupportedOperationException("the native stand-in does not simulate " + call + " yet");
    }
}
