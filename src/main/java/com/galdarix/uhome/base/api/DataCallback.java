package com.galdarix.uhome.base.api;

/**
 * The result of an operation that returns data.
 */
public interface DataCallback<T> {
    void onResult(ApiResult<T> result);
}
