package com.galdarix.uhome.control.cloud.service;

import com.galdarix.uhome.base.service.BaseNative;

/**
 * JNI bridge of the cloud control module (pipe 1): the user's connection to the cloud gateway and
 * the control of its devices through it.
 */
public class CloudControlNative extends BaseNative {

    public native int cloudCreate(String clientId, String token, String domain, int port);

    public native void cloudDelete();

    public native int cloudStart();

    public native int cloudStop();

    public native int devConnect(String devId, String uplusId);

    public native int devDisconnect(String devId);

    public native int devControl(String jsonString);

    public native long getHandle();

    @Override
    protected int getTo() {
        return 1;
    }
}
