/*
 * Receives the device info read over the device's AP, with the ErrorConst result of the read.
 */
package com.galdarix.uhome.config.entity;

import com.galdarix.uhome.base.api.ErrorConst;

public interface DeviceConfigInfoCallback {
    void onResult(DeviceConfigInfo info, ErrorConst result);
}
