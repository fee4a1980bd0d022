/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.net.http;

import android.os.Handler;
import android.os.Looper;

import com.galdarix.library.b.ac;
import com.galdarix.library.b.ad;
import com.galdarix.library.b.ae;
import com.galdarix.library.b.e_2;
import com.galdarix.library.b.f;
import com.galdarix.library.b.u;
import com.galdarix.library.b.x;
import com.galdarix.library.b.z;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A JSON client: GET, POST and DELETE. Every HTTP answer, whatever its code, goes to the
 * callback's body method; a failed exchange goes to its failure method as an exception whose cause
 * is the I/O error. Callbacks run on the main thread.
 */
public class c {
    private static final x JSON = x.a("application/json; charset=utf-8");
    private final z client;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private c(long timeout, TimeUnit unit) {
        client = new z.a().a(timeout, unit).c();
    }

    public static c a(long timeout, TimeUnit unit) {
        return new c(timeout, unit);
    }

    /** POST of the JSON body. */
    public void a(String url, Map<String, String> headers, String json, final d callback) {
        send(request(url, headers).a(ad.a(JSON, json == null ? "" : json)).d(), callback, null);
    }

    /** POST of the JSON body, the answer taken as bytes. */
    public void a(String url, Map<String, String> headers, String json, com.galdarix.library.b.a.a callback) {
        send(request(url, headers).a(ad.a(JSON, json == null ? "" : json)).d(), null, callback);
    }

    /** DELETE with the JSON body. */
    public void b(String url, Map<String, String> headers, String json, d callback) {
        send(request(url, headers).c(ad.a(JSON, json == null ? "" : json)).d(), callback, null);
    }

    /** GET. */
    public void a(String url, Map<String, String> headers, d callback) {
        send(request(url, headers).d(), callback, null);
    }

    private static ac.a request(String url, Map<String, String> headers) {
        ac.a builder = new ac.a().a(url);
        if (headers != null && !headers.isEmpty()) {
            builder.a(u.a(headers));
        }
        return builder;
    }

    private void send(ac request, final d text, final com.galdarix.library.b.a.a bytes) {
        client.a(request).a(new f() {
            @Override
            public void a(e_2 call, IOException e) {
                deliver(null, new Exception(e), null, text, bytes);
            }

            @Override
            public void a(e_2 call, ae response) {
                Object body;
                try {
                    body = response.h() == null ? null : text != null ? response.h().g() : response.h().e();
                } catch (IOException e) {
                    deliver(response, new Exception(e), null, text, bytes);
                    return;
                } finally {
                    if (response.h() != null) {
                        response.h().close();
                    }
                }
                deliver(response, null, body, text, bytes);
            }
        });
    }

    private void deliver(final ae response, final Exception e, final Object body, final d text,
                         final com.galdarix.library.b.a.a bytes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (text != null) {
                    if (e != null) {
                        text.a(response, e);
                    } else {
                        text.a(response, (String) body);
                    }
                } else if (bytes != null) {
                    if (e != null) {
                        bytes.a(response, e);
                    } else {
                        bytes.a(response, (byte[]) body);
                    }
                }
            }
        });
    }
}
