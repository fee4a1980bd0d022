/*
 * Creates, at most once, the CloudControlNative kept in NativeHolder and forwards the cloud
 * module's lifecycle, device connect and disconnect calls to it, returning the native result codes
 * unchanged. Requests from the shared sender path are serialised to JSON and passed through
 * devControl. The module's answers go to ResponseDispatcher.
 */
package com.galdarix.uhome.control.cloud.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.json.BasicReq;
import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.control.base.service.NativeHolder;

/**
 * The cloud module's native side: the one CloudControlNative, which the local module is created
 * with too, and the sender of the cloud pipe's requests.
 */
public class CloudDeviceService implements RequestSender {
    private final CloudControlNative nativeControl;

    public static CloudDeviceService getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final CloudDeviceService instance = new CloudDeviceService();
    }

    private CloudDeviceService() {
        // Locking on NativeHolder.class means that any other code creating the native object under
        // the same lock does not make a second one. This instance then uses whichever object was
        // stored first.
        synchronized (NativeHolder.class) {
            if (NativeHolder.cloudControlNative == null) {
                NativeHolder.cloudControlNative = new CloudControlNative();
            }
        }
        nativeControl = NativeHolder.cloudControlNative;
        // The shared ResponseDispatcher becomes the receiver of the packages this native object
        // sends up.
        nativeControl.setUserPackageReceive(ResponseDispatcher.getInstance());
    }

    public int create(String clientId, String token, String domain, int port) {
        return nativeControl.cloudCreate(clientId, token, domain, port);
    }

    public void delete() {
        nativeControl.cloudDelete();
    }

    public int start() {
        return nativeControl.cloudStart();
    }

    public int stop() {
        return nativeControl.cloudStop();
    }

    public int connectDevice(String devId, String uplusId) {
        return nativeControl.devConnect(devId, uplusId);
    }

    public int disconnectDevice(String devId) {
        return nativeControl.devDisconnect(devId);
    }

    public long getNativeHandle() {
        return nativeControl.getHandle();
    }

    @Override
    public int sendReq(BasicReq req) {
        // Each request is serialised once, logged, and its native return code is handed back as
        // the send result.
        String reqJson = req.buildJson();
        Logger.debug("CTL", null, "CloudControl send req <%s>", reqJson);
        return nativeControl.devControl(reqJson);
    }
}
