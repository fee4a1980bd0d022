/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b.a;

import okhttp3.Response;

/** A callback that takes the response body as bytes. */
public abstract class a {
    public abstract void a(Response response, Exception e);

    public abstract void a(Response response, byte[] body);
}
