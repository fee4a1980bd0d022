/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import okhttp3.Request;

/** A request. */
public class ac {
    final Request request;

    ac(Request request) {
        this.request = request;
    }

    /** The request's builder: url, headers, POST or PUT body. */
    public static class a {
        private final Request.Builder builder = new Request.Builder();

        public a a(String url) {
            builder.url(url);
            return this;
        }

        public a a(u headers) {
            builder.headers(headers.headers);
            return this;
        }

        public a a(ad body) {
            builder.post(body.body);
            return this;
        }

        public a b(ad body) {
            builder.put(body.body);
            return this;
        }

        /** A DELETE with this body. */
        public a c(ad body) {
            builder.delete(body.body);
            return this;
        }

        public ac d() {
            return new ac(builder.build());
        }
    }
}
