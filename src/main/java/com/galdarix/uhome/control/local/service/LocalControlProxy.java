/*
 * Single-instance bridge between LocalControlService and LocalControlNative. It creates the native
 * module with the current user handle, logs devices in and out, and passes user updates on. As the
 * RequestSender it turns each request into JSON for devControl. Native user packages are routed to
 * the shared ResponseDispatcher.
 */
package com.galdarix.uhome.control.local.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.UserManager;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.json.BasicReq;
import com.galdarix.uhome.control.base.service.NativeHolder;
import com.galdarix.uhome.control.cloud.service.CloudControlNative;

public class LocalControlProxy implements RequestSender {
    private static class InstanceHolder {
        private static LocalControlProxy instance = new LocalControlProxy();
    }

    public static LocalControlProxy getInstance() {
        return InstanceHolder.instance;
    }

    private LocalControlNative nativeControl;

    /**
     * Replies from native code go to the shared ResponseDispatcher.
     */
    private LocalControlProxy() {
        nativeControl = new LocalControlNative();

        nativeControl.setUserPackageReceive(ResponseDispatcher.getInstance());
    }

    /**
     * The shared CloudControlNative in NativeHolder is made on first use and reused afterwards,
     * and goes to the native module together with the user handle from UserManager. The native
     * return code is passed straight back; LocalControlService treats 0 as success.
     */
    public int createNative() {
        if (null == NativeHolder.cloudControlNative) {
            NativeHolder.cloudControlNative = new CloudControlNative();
        }
        long handle = UserManager.getInstance().getUserHandle();
        return nativeControl.localCreate(handle, NativeHolder.cloudControlNative);
    }

    public void deleteNative() {
        nativeControl.localDelete();
    }

    public int login(String devId, String uplusId, String ip, int port, int sharedPort, String protocolType, String token, int mSecurityVer) {
        return nativeControl.devLogin(devId, uplusId, ip, port, sharedPort, protocolType, token, mSecurityVer);
    }

    public int logout(String devId) {
        return nativeControl.devLogout(devId);
    }

    public void updateRemoteUser(long userHandle, String localKeyPath) {
        nativeControl.remoteUpdateUser(userHandle, localKeyPath);
    }

    /**
     * Logs the JSON built from the request and returns the code devControl gives for it.
     */
    @Override
    public int sendReq(BasicReq req) {
        String reqJson = req.buildJson();
        Logger.debug("CTL", null, "LocalControl send req <%s>", reqJson);
        return nativeControl.devControl(reqJson);
    }
}
