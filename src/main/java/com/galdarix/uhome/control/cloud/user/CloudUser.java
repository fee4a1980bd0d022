package com.galdarix.uhome.control.cloud.user;

import android.content.Context;

import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.control.cloud.device.CloudDevice;
import com.galdarix.uhome.control.cloud.service.CloudControlService;

/**
 * The user's connection to the cloud gateway (pipe 1) and its devices: the app side of
 * CloudControlService, which holds the cloud module.
 */
public class CloudUser {
    private final CloudControlService service;

    private CloudUser(CloudControlService service) {
        this.service = service;
    }

    /**
     * Creates and starts the cloud module with the user's token and the gateway's address; it
     * must run off the main thread. A module that refuses throws IllegalStateException.
     */
    public static CloudUser create(Context context, String token, String domain, int port) {
        CloudControlService service = CloudControlService.getInstance();
        if (service.getContext() == null) {
            service.initProFile(context);
        }
        ErrorConst ret = service.create2(token, domain, port);
        if (ret != ErrorConst.RET_USDK_OK) {
            throw new IllegalStateException("cloud module refused: " + ret);
        }
        return new CloudUser(service);
    }

    public void stop(ResultCallback callback) {
        service.stop(callback);
    }

    public void delete(ResultCallback callback) {
        service.delete(callback);
    }

    public void setCloudUserListener(CloudUserListener listener) {
        service.setUserListener(listener);
    }

    public CloudConnectionState getConnectionState() {
        return service.getState();
    }

    public CloudDevice createDevice(String deviceId, String uplusId) {
        return new CloudDevice(deviceId, uplusId);
    }
}
