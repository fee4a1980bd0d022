/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import okhttp3.RequestBody;

/** A request body. */
public class ad {
    final RequestBody body;

    ad(RequestBody body) {
        this.body = body;
    }

    public static ad a(x type, String content) {
        return new ad(RequestBody.create(content, type.type));
    }

    public static ad a(x type, byte[] content) {
        return new ad(RequestBody.create(content, type.type));
    }
}
