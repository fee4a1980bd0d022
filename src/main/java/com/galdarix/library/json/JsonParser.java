package com.galdarix.library.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * JSON text to a bean whose field names are the JSON keys (Gson).
 */
public class JsonParser {
    private static final Gson GSON = new Gson();

    /**
     * Null for null or malformed text.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return json == null ? null : GSON.fromJson(json, cls);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
