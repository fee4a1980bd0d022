/*
 * Part of the native-core stand-in (see NativeCore): the cloud gateway at DOMAIN:PORT, which the
 * core's cloud module (CloudControlNative) connects to with a user's token, and its resource relay
 * (ResourceNative). It keeps the devices bound to each user (bind, unbind: a test's or the bind
 * server's call), tells the connected user of its devices and of each bind and unbind, connects
 * the user to a bound device (the appliance, online while it is on the network; see
 * DeviceControl), and relays the appliance's resource data to the subscribers.
 */
package standin.usdk;

import android.util.Base64;

import com.galdarix.uhome.base.service.BaseNative;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public final class GatewayCloud {
    public static final String DOMAIN = "gw.example";
    public static final int PORT = 56808;
    static final String RELAY = "relay.gw.example";
    static final int RELAY_PORT = 56900;
    /** The cloud connection states that the core reports (CloudConnectionState's order). */
    private static final int CONNECTING = 1, CONNECTED = 2, CONNECT_FAILED = 3;
    private static final long CONNECT_MS = 100;

    private static final Map<String, Set<String>> BOUND = new ConcurrentHashMap<>();
    /** The relay's subscriptions: "handle resource" of each, and the module that gets the data. */
    private static final Map<String, BaseNative> SUBSCRIPTIONS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();
    private static volatile BaseNative user;
    private static volatile String token;
    private static volatile boolean connected;

    private GatewayCloud() {
    }

    /** The devices bound to a user's token. */
    public static Set<String> boundDevices(String userToken) {
        return BOUND.computeIfAbsent(userToken, t -> new CopyOnWriteArraySet<>());
    }

    public static void bind(String userToken, String devId) {
        boundDevices(userToken).add(devId);
        tellUser(userToken, NativeCore.obj("event", "bind", "token", userToken, "devId", devId, "typeId",
                NativeCore.APPLIANCE.id.equals(devId) ? NativeCore.APPLIANCE.typeId : ""));
    }

    public static void unbind(String userToken, String devId) {
        boundDevices(userToken).remove(devId);
        tellUser(userToken, NativeCore.obj("event", "unbind", "token", userToken, "devId", devId));
    }

    /** Whether the user is connected to the gateway, with which token. */
    public static boolean isConnected(String userToken) {
        return connected && userToken.equals(token);
    }

    private static void tellUser(String userToken, JSONObject event) {
        if (isConnected(userToken)) {
            NativeCore.post(user, "cloud_user_notify", event);
        }
    }

    static int create(BaseNative module, String userToken, String domain, int port) {
        if (userToken == null || userToken.isEmpty() || domain == null || domain.isEmpty()) {
            return -10004;
        }
        user = module;
        token = userToken;
        return 0;
    }

    /**
     * Connects to the gateway, which takes CONNECT_MS: reached only at DOMAIN:PORT; then the user's
     * device list.
     */
    static int start(String domain, int port) {
        state(CONNECTING, 0);
        connected = DOMAIN.equals(domain) && PORT == port;
        state(connected ? CONNECTED : CONNECT_FAILED, CONNECT_MS);
        if (connected) {
            JSONArray devices = new JSONArray();
            for (String devId : boundDevices(token)) {
                Appliance a = NativeCore.APPLIANCE;
                boolean online = a.id.equals(devId) && a.isOnNetwork();
                devices.put(NativeCore.obj("id", devId, "upid", a.id.equals(devId) ? a.typeId : "", "ol", online ? "1" : "0"));
            }
            NativeCore.post(user, "cloud_user_notify", NativeCore.obj("event", "devices", "devices", devices), CONNECT_MS);
        }
        return 0;
    }

    /** The user leaves the gateway; as the app asked for it, no state change is told. */
    static int stop() {
        connected = false;
        DeviceControl.disconnect(user, NativeCore.APPLIANCE.id);
        return 0;
    }

    private static void state(int state, long delayMs) {
        NativeCore.post(user, "cloud_user_notify", NativeCore.obj("event", "state", "state", state), delayMs);
    }

    /** The user reaches a device bound to it. */
    static int connectDevice(BaseNative module, String devId) {
        if (!connected) {
            return -10002;
        }
        return boundDevices(token).contains(devId) ? DeviceControl.connect(module, devId) : DeviceControl.NOT_FOUND;
    }

    /** The relay channel of the appliance's resources. */
    static JSONObject resourceInfo(BaseNative module, Appliance a) {
        return NativeCore.obj("errNo", module == user ? 0 : -10009, "channelId", "ch-" + a.id, "addr", RELAY,
                "port", RELAY_PORT, "password", "pw-" + a.id);
    }

    /** A connection to the relay, with the user's token: a handle, or -10004. */
    static long connectRelay(String userToken, String host, int port, String channelId, String password) {
        Appliance a = NativeCore.APPLIANCE;
        boolean ok = isConnected(userToken) && RELAY.equals(host) && RELAY_PORT == port
                && ("ch-" + a.id).equals(channelId) && ("pw-" + a.id).equals(password);
        return ok ? HANDLES.incrementAndGet() : -10004;
    }

    static int subscribe(BaseNative module, long handle, String resource) {
        SUBSCRIPTIONS.put(handle + " " + resource, module);
        return 0;
    }

    static void unsubscribe(long handle, String resource) {
        SUBSCRIPTIONS.remove(handle + " " + resource);
    }

    static void disconnectRelay(long handle) {
        SUBSCRIPTIONS.keySet().removeIf(k -> k.startsWith(handle + " "));
    }

    /** The appliance's resource data to each subscription of that resource. */
    static void relay(String devId, String resource, byte[] data) {
        for (Map.Entry<String, BaseNative> s : SUBSCRIPTIONS.entrySet()) {
            String[] key = s.getKey().split(" ", 2);
            if (key[1].equals(resource)) {
                NativeCore.post(s.getValue(), "resource_notify", NativeCore.obj("event", "data", "handle", Long.parseLong(key[0]),
                        "resName", resource, "data", Base64.encodeToString(data, Base64.NO_WRAP)));
            }
        }
    }
}
