/*
 * Declares the native calls that start and stop the LAN search and hand it a network change as a
 * JSON string. Each call returns an int from native code.
 */
package com.galdarix.uhome.search.service;

import com.galdarix.uhome.base.service.BaseNative;

/**
 * JNI bridge of the LAN search module.
 */
public class SearchNative extends BaseNative {

    @Override
    protected int getTo() {
        return 6;
    }

    public native int searchStart();

    public native int searchStop();

    public native int searchNetworkChange(String json);
}
