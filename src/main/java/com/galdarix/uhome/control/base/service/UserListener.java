package com.galdarix.uhome.control.base.service;

import com.galdarix.uhome.base.api.UserManager;

/**
 * Told when the native core's user (its handle) changes.
 */
public interface UserListener {
    void onUserChanged(long userHandle);

    static void register(UserListener listener) {
        UserManager.getInstance().addListener(listener);
    }
}
