/*
 * Stand-in for the cloud gateway's authorization service (see StandInServer), which the device
 * SDK's GatewayAuthManager calls: for an app that gives its id and key, and a user's token, it
 * gives, renews, lists and revokes device tokens of the devices bound to that user at the gateway
 * (standin.usdk.GatewayCloud).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.usdk.GatewayCloud;

public final class GatewayAuth {
    private static final AtomicInteger ISSUED = new AtomicInteger();
    /** user token → (device id → its device token) */
    private static final Map<String, Map<String, String>> TOKENS = new ConcurrentHashMap<>();

    /** The device tokens that a user's gateway holds. */
    public static Map<String, String> deviceTokens(String userToken) {
        return TOKENS.computeIfAbsent(userToken, t -> new ConcurrentHashMap<>());
    }

    static void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        String user = ex.getRequestHeaders().getFirst("accessToken");
        String appId = ex.getRequestHeaders().getFirst("appId");
        JsonObject req = StandInServer.GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        String devId = req != null && req.has("deviceId") ? req.get("deviceId").getAsString() : null;
        if (user == null || user.isEmpty() || appId == null || appId.isEmpty()) {
            StandInServer.reply(ex, 200, "{\"retCode\":\"G10001\",\"retInfo\":\"app or user unknown\"}");
            return;
        }
        JsonObject data = new JsonObject();
        Map<String, String> tokens = deviceTokens(user);
        switch (path) {
            case "/ugw/v1/device/tokens":
                JsonArray devices = new JsonArray();
                for (Map.Entry<String, String> t : tokens.entrySet()) {
                    JsonObject d = new JsonObject();
                    d.addProperty("deviceId", t.getKey());
                    d.addProperty("token", t.getValue());
                    devices.add(d);
                }
                data.add("devices", devices);
                break;
            case "/ugw/v1/device/token":
            case "/ugw/v1/device/token/refresh":
                if (devId == null || !GatewayCloud.boundDevices(user).contains(devId)
                        || (path.endsWith("refresh") && !tokens.containsKey(devId))) {
                    StandInServer.reply(ex, 200, "{\"retCode\":\"G20002\",\"retInfo\":\"device not bound to the user\"}");
                    return;
                }
                tokens.put(devId, "dt" + ISSUED.incrementAndGet() + "-" + devId);
                data.addProperty("deviceToken", tokens.get(devId));
                break;
            case "/ugw/v1/device/token/revoke":
                if (devId == null || tokens.remove(devId) == null) {
                    StandInServer.reply(ex, 200, "{\"retCode\":\"G20003\",\"retInfo\":\"device not authorized\"}");
                    return;
                }
                break;
            default:
                StandInServer.reply(ex, 404, "{\"error\":\"no such path\"}");
                return;
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("retCode", "00000");
        resp.addProperty("retInfo", "ok");
        resp.add("data", data);
        StandInServer.reply(ex, 200, resp.toString());
    }
}
