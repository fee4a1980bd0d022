package com.galdarix.uhome.config.callback;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * The end of a configuration: the configured device's id (null on an early failure) and the
 * result.
 */
public interface ConfigCallback {
    void onConfigResult(String deviceId, ErrorConst result);
}
