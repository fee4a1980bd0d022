package com.galdarix.uhome.control.base.device;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * The value of an attribute read from a device, or the error.
 */
public interface ReadAttributeCallback {
    void onResult(ErrorConst result, String value);
}
