package com.galdarix.library.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object being built, over org.json. Values may be JSON values, JsonObject, JsonArray or
 * any other object, which is written as its toString().
 */
public class JsonObject {
    final JSONObject json;

    public JsonObject() {
        json = new JSONObject();
    }

    public JsonObject(int capacity) {
        this();
    }

    public JsonObject put(String name, Object value) {
        try {
            json.put(name, JsonArray.unwrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public String build() {
        return toString();
    }

    public String toJsonString() {
        return toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
