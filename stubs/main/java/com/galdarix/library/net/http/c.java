/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.net.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A JSON client: GET, POST and DELETE. Every HTTP answer, whatever its code, goes to the
 * callback's body method; a failed exchange goes to its failure method as an exception whose cause
 * is the I/O error. Callbacks run on the main thread.
 */
public class c {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private c(long timeout, TimeUnit unit) {
        client = new OkHttpClient.Builder().connectTimeout(timeout, unit).readTimeout(timeout, unit)
                .writeTimeout(timeout, unit).build();
    }

    public static c a(long timeout, TimeUnit unit) {
        return new c(timeout, unit);
    }

    /** POST of the JSON body. */
    public void a(String url, Map<String, String> headers, String json, final d callback) {
        send(request(url, headers).post(RequestBody.create(json == null ? "" : json, JSON)).build(), callback, null);
    }

    /** POST of the JSON body, the answer taken as bytes. */
    public void a(String url, Map<String, String> headers, String json, com.galdarix.library.b.a.a callback) {
        send(request(url, headers).post(RequestBody.create(json == null ? "" : json, JSON)).build(), null, callback);
    }

    /** DELETE with the JSON body. */
    public void b(String url, Map<String, String> headers, String json, d callback) {
        send(request(url, headers).delete(RequestBody.create(json == null ? "" : json, JSON)).build(), callback, null);
    }

    /** GET. */
    public void a(String url, Map<String, String> headers, d callback) {
        send(request(url, headers).build(), callback, null);
    }

    private static Request.Builder request(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null && !headers.isEmpty()) {
            builder.headers(Headers.of(headers));
        }
        return builder;
    }

    private void send(Request request, final d text, final com.galdarix.library.b.a.a bytes) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, new Exception(e), null, text, bytes);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object body;
                try {
                    body = response.body() == null ? null : text != null ? response.body().string() : response.body().bytes();
                } catch (IOException e) {
                    deliver(response, new Exception(e), null, text, bytes);
                    return;
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
                deliver(response, null, body, text, bytes);
            }
        });
    }

    private void deliver(final Response response, final Exception e, final Object body, final d text,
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
