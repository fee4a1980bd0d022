/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import okhttp3.MediaType;

/** A media type. */
public class x {
    final MediaType type;

    private x(MediaType type) {
        this.type = type;
    }

    public static x a(String value) {
        return new x(MediaType.parse(value));
    }
}
