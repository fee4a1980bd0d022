/*
 * Stand-in for the Wi-Fi check SDK's report backend (see StandInServer; ServerConfig's production
 * URL): it takes check reports and device info, each sent as hex of the AES (the SDK's key) of the
 * gzip of the JSON, undoes that and keeps the JSON. It answers the SDK's {status_code, status_msg}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CheckReports {
    /** The app's secret_key string, which the SDK encrypts with. */
    static final String KEY = "mohoo_secret_key";
    /** The JSON of the check reports received, oldest first. */
    public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<>());
    /** The JSON of the device infos received. */
    public static final List<String> DEVICES = Collections.synchronizedList(new ArrayList<>());

    static void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        List<String> kept = path.equals("/wmg/cubetest/postSdkTestResult2") ? REPORTS
                : path.equals("/wmg/user2/postBuildInfo") ? DEVICES : null;
        if (kept == null) {
            StandInServer.reply(ex, 404, "{\"status_code\":404,\"status_msg\":\"not found\"}");
            return;
        }
        String json;
        try {
            json = decode(new String(body, StandardCharsets.US_ASCII).trim());
        } catch (Exception e) {
            StandInServer.log("report " + path + " undecodable: " + e);
            StandInServer.reply(ex, 400, "{\"status_code\":1,\"status_msg\":\"bad report\"}");
            return;
        }
        kept.add(json);
        StandInServer.log("report " + path + " " + json.length() + " chars");
        StandInServer.reply(ex, 200, "{\"status_code\":0,\"status_msg\":\"\"}");
    }

    /**
     * Hex → AES → the phone's UTF-8 text of the gzip bytes (which the SDK carries as ISO-8859-1
     * characters) → gunzip → JSON.
     */
    static String decode(String hex) throws Exception {
        byte[] sealed = new byte[hex.length() / 2];
        for (int i = 0; i < sealed.length; i++) {
            sealed[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
        byte[] gzip = new String(aes.doFinal(sealed), StandardCharsets.UTF_8).getBytes(StandardCharsets.ISO_8859_1);
        return new String(StandInServer.read(new GZIPInputStream(new ByteArrayInputStream(gzip))), StandardCharsets.UTF_8);
    }
}
