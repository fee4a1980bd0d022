/*
 * Stand-in for the account server (see StandInServer): SMS codes, which it prints since it can't
 * send them, and OAuth tokens for the password grant with connection=sms and the refresh grant.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Account {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** phone number → the code last sent to it */
    public static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** refresh token → phone number */
    static final Map<String, String> REFRESH = new ConcurrentHashMap<>();

    /** The account id of a phone number. */
    public static String userId(String phone) {
        return "u" + phone;
    }

    static void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.equals("/v2/sms-verification-code/send")) {
            JsonObject req = StandInServer.GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            String phone = req != null && req.has("phone_number") ? req.get("phone_number").getAsString() : "";
            if (!phone.matches("1\\d{10}")) {
                StandInServer.reply(ex, 400, "{\"error\":\"invalid_phone_number\"}");
                return;
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            CODES.put(phone, code);
            StandInServer.log("SMS code for " + phone + ": " + code);
            StandInServer.reply(ex, 200, "{\"success\":true}");
        } else if (path.equals("/oauth/token")) {
            Map<String, String> form = StandInServer.form(body);
            String phone = null;
            if ("password".equals(form.get("grant_type")) && "sms".equals(form.get("connection"))) {
                String code = CODES.get(String.valueOf(form.get("username")));
                if (code != null && code.equals(form.get("password"))) {
                    phone = form.get("username");
                    CODES.remove(phone);
                }
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                phone = REFRESH.remove(String.valueOf(form.get("refresh_token")));
            }
            if (phone == null) {
                StandInServer.reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String refresh = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
            REFRESH.put(refresh, phone);
            JsonObject token = new JsonObject();
            token.addProperty("access_token", Long.toHexString(RANDOM.nextLong()));
            token.addProperty("token_type", "bearer");
            token.addProperty("expires_in", 7200);
            token.addProperty("refresh_token", refresh);
            token.addProperty("uhome_user_id", userId(phone));
            StandInServer.reply(ex, 200, token.toString());
        } else {
            StandInServer.reply(ex, 404, "{\"error\":\"not_found\"}");
        }
    }
}
