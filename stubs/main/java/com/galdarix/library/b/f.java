/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import java.io.IOException;

/** A call's callback: failure, or the response. */
public interface f {
    void a(e_2 call, IOException e);

    void a(e_2 call, ae response) throws IOException;
}
