package com.galdarix.uhome.control.base.device;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * The bind info read from a device, or the error.
 */
public interface BindInfoCallback {
    void onResult(ErrorConst result, String bindInfo);
}
