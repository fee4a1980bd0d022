/* Stand-in for okhttputils' form parameters (see OkHttpUtils). */
package com.lzy.okhttputils.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds text values only, one per key, while okhttputils' HttpParams also takes files.
 */
public class HttpParams {
    final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }
}
