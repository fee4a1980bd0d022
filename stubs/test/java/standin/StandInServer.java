/*
 * Stand-in for the servers that the app calls, which can't be had here: one small HTTPS/HTTP
 * server on this machine (stubs/hosts points their names at it) that answers from what it is sent
 * and what it keeps in memory. Each site is a class beside this one.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final Gson GSON = new Gson();
    private static boolean started;

    /** Starts the server once per JVM, on ports 443 and 80 of 127.0.0.1. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // The TLS key is loaded from the JVM's own trust store file (javax.net.ssl.trustStore,
        // PKCS12, with javax.net.ssl.trustStorePassword). Every site name here is therefore served
        // with that one key, where each real site has its own certificate. If either property is
        // unset, getProperty gives null and start throws before binding any port.
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        started = true;
        log("listening on 127.0.0.1:443 and :80");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            // All sites here share one address, unlike the real ones, so they are told apart only
            // by the Host header with its port removed ("account.example:443" becomes
            // "account.example"). A request without Host fails here with a RuntimeException and
            // gets the 500 reply below.
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            byte[] body = read(ex.getRequestBody());
            switch (host) {
                case "account.example":
                    Account.handle(ex, path, body);
                    break;
                case "www.service.example":
                    Router.handle(ex, path, body);
                    break;
                case "trace.example":
                    TraceSite.handle(ex, path, body);
                    break;
                case "ugw.example":
                    GatewayAuth.handle(ex, path, body);
                    break;
                case "uws.cloud.example":
                    DeviceBinds.handle(ex, path, body);
                    break;
                case "service.example":
                    CheckReports.handle(ex, path, body);
                    break;
                case "www.speedtest.net":
                    SpeedTest.config(ex, path);
                    break;
                case "speedtest1.online.sh.cn":
                case "speedtest2.sh.chinamobile.com":
                case "speedtest1.wangjia.net":
                case "st1.bjtelecom.net":
                case "www2.unicomtest.com":
                    SpeedTest.server(ex, path, body);
                    break;
                case "account.appvendor.example":
                    reply(ex, 200, "text/html; charset=utf-8", "<html><body><h1>隐私政策</h1><p>本应用仅收集绑定设备所需的信息。</p></body></html>");
                    break;
                default:
                    reply(ex, 404, "{\"error\":\"no such site\"}");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "{\"error\":\"" + e + "\"}");
        } finally {
            ex.close();
        }
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The fields of a form body or a query string. */
    static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    static Map<String, String> form(byte[] body) {
        return form(new String(body, StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, "application/json; charset=utf-8", json);
    }

    static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        reply(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
