/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import okhttp3.FormBody;

/** A form body. */
public class s extends ad {
    s(FormBody body) {
        super(body);
    }

    /** The form's builder. */
    public static class a {
        private final FormBody.Builder builder = new FormBody.Builder();

        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public s a() {
            return new s(builder.build());
        }
    }
}
