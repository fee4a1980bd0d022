/*
 * Collects values in an org.json JSONArray, unwrapping this library's JsonObject and JsonArray to
 * their inner json so nesting serializes as JSON, not quoted text.
 */
package com.galdarix.library.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array being built, over org.json.
 */
public class JsonArray {
    final JSONArray json = new JSONArray();

    public JsonArray() {
    }

    /**
     * The capacity is ignored.
     */
    public JsonArray(int capacity) {
    }

    public JsonArray add(Object value) {
        json.put(unwrap(value));
        return this;
    }

    public String build() {
        return toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }

    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).json;
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).json;
        }
        // Null becomes JSONObject.NULL, written as null, so the element keeps its index.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        // Other types, such as a Date, are stored as their toString text.
        return value.toString();
    }
}
