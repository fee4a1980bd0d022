package com.galdarix.uhome.base.api;

/**
 * Told when a request goes out and when its answer (error number and data) comes back.
 */
public interface DataStreamListener {
    void onRequest();

    void onResponse(int errNo, Object data);
}
