package com.galdarix.uhome.control.cloud.service;

import com.galdarix.uhome.base.service.BaseNative;

/**
 * JNI bridge of the resource streams: a connection to a relay (its handle, or a non-positive
 * error), and the resources subscribed over it.
 */
public class ResourceNative extends BaseNative {

    public native long connect(String token, String host, int port, String localId, String remoteId);

    public native void disconnect(long handle);

    public native int subscribeResource(long handle, String resourceURL);

    public native void unsubscribeResource(long handle, String resourceURL);

    @Override
    protected int getTo() {
        return 1;
    }
}
