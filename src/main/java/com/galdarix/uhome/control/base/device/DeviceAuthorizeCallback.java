package com.galdarix.uhome.control.base.device;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * The device's new token after the gateway authorized it again, or the error.
 */
public interface DeviceAuthorizeCallback {
    void onResult(ErrorConst result, String deviceToken);
}
