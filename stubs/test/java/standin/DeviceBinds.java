/*
 * Stand-in for the cloud's user-device service (see StandInServer), where the device SDK binds and
 * unbinds a user's devices: the binds are kept at the cloud gateway (standin.usdk.GatewayCloud),
 * which tells a connected user of them. A bind is taken when its data is the appliance's bind info
 * for the user's token and the appliance is online at the cloud (on the home network, with the
 * cloud's gateway); before that it is refused with G20908, which the SDK retries.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import standin.usdk.Appliance;
import standin.usdk.GatewayCloud;
import standin.usdk.NativeCore;

public final class DeviceBinds {
    private static final String BIND = "/uds/v1/protected/bindDevice";
    private static final String UNBIND = "/uds/v1/protected/(.+)/unbindDevice";

    static void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        String user = ex.getRequestHeaders().getFirst("accessToken");
        JsonObject req = StandInServer.GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        Appliance a = NativeCore.APPLIANCE;
        String code;
        if (!path.equals(BIND) && !path.matches(UNBIND)) {
            StandInServer.reply(ex, 404, "{\"error\":\"no such path\"}");
            return;
        } else if (user == null || user.isEmpty()) {
            code = "G10001";
        } else if (path.equals(BIND)) {
            String devId = req != null && req.has("deviceId") ? req.get("deviceId").getAsString() : "";
            String data = req != null && req.has("data") ? req.get("data").getAsString() : "";
            if (!a.id.equals(devId) || !a.bindInfo(user).equals(data)) {
                code = "G20203";
            } else if (!a.isOnNetwork() || !GatewayCloud.DOMAIN.equals(a.getGatewayDomain())) {
                code = "G20908";
            } else {
                GatewayCloud.bind(user, devId);
                code = "00000";
            }
        } else {
            String devId = path.replaceAll(UNBIND, "$1");
            if (GatewayCloud.boundDevices(user).contains(devId)) {
                GatewayCloud.unbind(user, devId);
                code = "00000";
            } else {
                code = "G20205";
            }
        }
        StandInServer.log("device bind service " + path + ": " + code);
        StandInServer.reply(ex, 200, "{\"retCode\":\"" + code + "\",\"retInfo\":\"" + code + "\"}");
    }
}
