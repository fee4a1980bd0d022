/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import okhttp3.Response;

/** A response. */
public class ae {
    private final Response response;
    private final af body;

    ae(Response response) {
        this.response = response;
        this.body = response.body() == null ? null : new af(response.body());
    }

    public boolean d() {
        return response.isSuccessful();
    }

    public int c() {
        return response.code();
    }

    public af h() {
        return body;
    }

    public u k() {
        return new u(response.headers());
    }
}
