package com.galdarix.uhome.control.base.device;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * A device's network quality and signal, or the error.
 */
public interface NetQualityCallback {
    void onResult(ErrorConst result, DeviceNetQuality quality, int signal);
}
