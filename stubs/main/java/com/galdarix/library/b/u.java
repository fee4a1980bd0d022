/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import java.util.Map;

import okhttp3.Headers;

/** Headers. */
public class u {
    final Headers headers;

    u(Headers headers) {
        this.headers = headers;
    }

    public static u a(Map<String, String> values) {
        return new u(Headers.of(values));
    }

    /** The last value of the header, or null. */
    public String b(String name) {
        return headers.get(name);
    }
}
