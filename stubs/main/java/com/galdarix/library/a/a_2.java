/*
 * Stand-in for the JSON mapper that the SDK uses under a hidden name, which no registry serves:
 * the one member the SDK calls, handing on to Gson.
 */
package com.galdarix.library.a;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class a_2 {
    private static final Gson GSON = new Gson();

    /** The bean read from the JSON text, or null when the text is not that JSON. */
    public static <T> T a(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
