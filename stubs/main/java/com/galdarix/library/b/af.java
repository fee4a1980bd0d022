/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import java.io.IOException;

import okhttp3.ResponseBody;

/** A response body, read once. */
public class af {
    private final ResponseBody body;

    af(ResponseBody body) {
        this.body = body;
    }

    public byte[] e() throws IOException {
        return body.bytes();
    }

    public String g() throws IOException {
        return body.string();
    }

    public void close() {
        body.close();
    }
}
