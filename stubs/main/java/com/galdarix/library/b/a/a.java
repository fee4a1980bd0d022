/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b.a;

import com.galdarix.library.b.ae;

/** A callback that takes the response body as bytes. */
public abstract class a {
    public abstract void a(ae response, Exception e);

    public abstract void a(ae response, byte[] body);
}
