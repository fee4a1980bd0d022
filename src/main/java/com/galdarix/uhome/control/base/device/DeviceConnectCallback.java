package com.galdarix.uhome.control.base.device;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * The device token that the gateway gives for a device, or the error.
 */
public interface DeviceConnectCallback {
    void onResult(ErrorConst result, String deviceToken);
}
