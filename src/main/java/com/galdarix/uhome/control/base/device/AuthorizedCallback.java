package com.galdarix.uhome.control.base.device;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * Whether the user's gateway has authorized the device.
 */
public interface AuthorizedCallback {
    void onAuthorized(ErrorConst result, boolean authorized);
}
