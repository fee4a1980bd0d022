package com.galdarix.uhome.base.api;

import com.galdarix.uhome.base.json.BasicResp;

/**
 * The answer to a request sent through RequestManager: the response, or on a timeout or a refusal
 * by the native core, onError with a response of the request's type whose errNo tells the error.
 */
public interface ResponseCallback {
    void onResponse(BasicResp resp);

    default void onError(BasicResp resp) {
        onResponse(resp);
    }
}
