/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/** The client. */
public class z {
    final OkHttpClient client;

    z(OkHttpClient client) {
        this.client = client;
    }

    /** A new call of the request. */
    public e_2 a(ac request) {
        return new e_2(client.newCall(request.request));
    }

    /** The client's builder. */
    public static class a {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public a a(SSLSocketFactory factory, X509TrustManager trustManager) {
            if (factory != null) {
                builder.sslSocketFactory(factory, trustManager);
            }
            return this;
        }

        public a a(HostnameVerifier verifier) {
            builder.hostnameVerifier(verifier);
            return this;
        }

        /** The connect, read and write timeouts. */
        public a a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit).readTimeout(timeout, unit).writeTimeout(timeout, unit);
            return this;
        }

        public a a(Dns dns) {
            builder.dns(dns);
            return this;
        }

        public z c() {
            return new z(builder.build());
        }
    }
}
