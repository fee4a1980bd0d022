/*
 * Declares the native entry points of the local control module: create and delete, user update,
 * device login and logout, and sending a JSON control request. getTo returns 2, the same value
 * LocalControlService accepts in isPipeEnabled and returns from getPipe.
 */
package com.galdarix.uhome.control.local.service;

import com.galdarix.uhome.base.service.BaseNative;

public class LocalControlNative extends BaseNative {
    public native int localCreate(long userHandler, Object cloudControl);

    public native void localDelete();

    public native int devControl(String jsonString);

    public native void remoteUpdateUser(long userHandler, String localKeyPath);

    public native int devLogin(String devId, String uplusId, String ip, int port, int sharedPort, String protocolType, String token, int mSecurityVer2);

    public native int devLogout(String devId);

    @Override
    protected int getTo() {
        return 2;
    }

    @Override
    protected String getLogMainModule() {
        return "CTL";
    }

    @Override
    protected String getLogSubModule() {
        return super.getLogSubModule();
    }

    private long handle;
}
