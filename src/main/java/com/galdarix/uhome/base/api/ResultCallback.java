package com.galdarix.uhome.base.api;

/**
 * The result of an operation that returns no data.
 */
public interface ResultCallback {
    void onResult(ErrorConst result);
}
