package com.galdarix.uhome.control.base.device;

import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.control.base.json.DeviceTokenInfo;

/**
 * The device tokens that the user's gateway holds, or the error.
 */
public interface GatewayConnectCallback {
    void onResult(ErrorConst result, DeviceTokenInfo[] tokens);
}
