/*
 * Stand-in for the speed-test sites (see StandInServer): the configuration, which tells the
 * caller its address and a place, and the speed-test servers that the Wi-Fi check SDK names:
 * latency.txt, random4000x4000.jpg (real bytes down) and upload.php (takes the bytes up and
 * counts them).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public final class SpeedTest {
    /** The size of the download picture, as on the real servers. */
    static final int PICTURE_BYTES = 30 * 1024 * 1024;
    private static final byte[] NOISE = new byte[64 * 1024];

    static {
        new Random(4000).nextBytes(NOISE);
    }

    /** www.speedtest.net: the client's address, and Shanghai as its place. */
    static void config(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/speedtest-config.php")) {
            StandInServer.reply(ex, 404, "text/plain", "not found");
            return;
        }
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        StandInServer.reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n<client ip=\""
                + ip + "\" lat=\"31.2200\" lon=\"121.4800\" isp=\"Stand-in ISP\" />\n</settings>\n");
    }

    static void server(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.endsWith("/latency.txt")) {
            StandInServer.reply(ex, 200, "text/plain", "test=test\n");
        } else if (path.endsWith("/random4000x4000.jpg")) {
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, PICTURE_BYTES);
            try (OutputStream out = ex.getResponseBody()) {
                for (int sent = 0; sent < PICTURE_BYTES; sent += NOISE.length) {
                    out.write(NOISE, 0, Math.min(NOISE.length, PICTURE_BYTES - sent));
                }
            }
        } else if (path.endsWith("/upload.php") && ex.getRequestMethod().equals("POST")) {
            StandInServer.reply(ex, 200, "text/plain", "size=" + body.length);
        } else {
            StandInServer.reply(ex, 404, "text/plain", "not found");
        }
    }
}
