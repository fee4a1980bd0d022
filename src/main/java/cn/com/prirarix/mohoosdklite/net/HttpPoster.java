/*
 * Opens a fresh HttpURLConnection per call, writes the body as UTF-8 and returns the reply text
 * for success and error statuses alike, so null means the exchange itself failed, not that the
 * server refused.
 */
package cn.com.prirarix.mohoosdklite.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a text body and returns the reply body; null when the request fails. Runs on the
 * calling (background) thread.
 */
public class HttpPoster {
    /**
     * The context is not stored or used.
     */
    public HttpPoster(Context context) {
    }

    public String post(String url, String body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10 * 1000);
            con.setReadTimeout(20 * 1000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = con.getOutputStream()) {
                // A null body is sent as an empty one.
                out.write((body == null ? "" : body).getBytes("UTF-8"));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // A status of 400 or more reads the error stream, so a 404 page comes back as text; if
            // that stream is null the loop is skipped and "" is returned.
            try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) != -1; ) {
                    reply.write(buf, 0, n);
                }
            }
            return reply.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
